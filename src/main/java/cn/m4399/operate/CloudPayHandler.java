/*
 * Handles cloud recharge in two directions. forwardToBox packs an Order, the current user, the
 * config and the session into a broadcast intent, then ends the local pay flow. handleCloudPay
 * takes a string parameter map, validates it, logs the user in and starts the recharge. The checks
 * run in a fixed order: order fields, then state and uid, then device JSON. The first check that
 * fails notifies the listener with code 5 and stops the request. The device JSON then gets the SDK
 * version added and is stored as both cloud uid and pay extra before login begins.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {
    /**
     * Intent action of the broadcast that forwardToBox sends; only receivers registered for this
     * exact string get the request.
     */
    private static final String CLOUD_PAY_ACTION = "PayForCloud.ACTION_CLOUD_PAY";
    /**
     * Gets every validation and login failure as code 5, and is handed to prepareRecharge once
     * login succeeds.
     */
    final OperateCenter.OnRechargeFinishedListener listener;

    public CloudPayHandler(OperateCenter.OnRechargeFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Needs JSON with a non-empty DEVICE_MODEL. Malformed JSON returns false after notifying the
     * listener.
     */
    private boolean isDeviceValid(String devInfo) {

        try {
            JSONObject json = new JSONObject(devInfo);
            // optString with a default keeps a missing key from throwing, so an absent model and
            // an empty model both fail here.
            if (TextUtils.isEmpty(json.optString("DEVICE_MODEL", ""))) {
                notifyError(Res.string("m4399_ope_pay_cloud_error_device_error"));
                return false;
            } else {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(Res.string("m4399_ope_pay_cloud_error_device_error"));
        }
        return false;
    }

    /**
     * Numbers and booleans go out as strings, so every extra is a String, the same shape as the
     * parameter map handleCloudPay reads.
     */
    public void forwardToBox(Order order) {
        // Recharge forward to game box.
        PayManager.LOG.v("Acme Operate SDK: recharge forward to game box client");

        Intent intent = new Intent(CLOUD_PAY_ACTION);
        intent.putExtra("money", String.valueOf(order.money()));
        intent.putExtra("mark", order.mark());
        intent.putExtra("commodity", order.commodity());
        intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
        intent.putExtra("passthrough", order.passthrough());

        ProviderHub provider = ProviderHub.getInstance();
        UserModel user = provider.getUserModel();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);

        OperateConfig config = OperateCenter.getInstance().getConfig();
        intent.putExtra("orientation", String.valueOf(config.getOrientation()));
        intent.putExtra("game_key", config.getGameKey());
        intent.putExtra("game_union",
                PayManager.getInstance().getSession().gameUnion);
        intent.putExtra("device", provider.getUid());

        AlContext.appContext().sendBroadcast(intent);
        PayManager.LOG.v("Forward pay request: {0}", intent.getExtras());


        // The local pay flow is finished as a success with code 42 right after the broadcast; no
        // payment result is awaited here.
        PayManager.getInstance().finishWith(new AlResult<Void>(42, true,
                Res.string("m4399_ope_pay_cloud_message_forward")));
    }

    /**
     * Reads state, uid, device, money, mark, support_excess, commodity, passthrough and server_id
     * from params; any of them may be absent.
     */
    public void handleCloudPay(final Activity activity, final Map<String, String> params) {
        PayManager.LOG.v("Handle cloud pay request: {0}", params);

        final String state = params.get("state");
        final String uid = params.get("uid");
        String devInfo = params.get("device");


        // The dialog is shown before validation, so every early exit must dismiss it; on success
        // it is passed to prepareRecharge rather than dismissed here.
        final ProgressDialog dialog = ProgressDialog.show(activity,
                Res.string("m4399_ope_pay_cloud_message_processing"));

        // Check order
        final Order order = parseOrder(params);

        // Short-circuit order matters: only the first failing check notifies the listener, so a
        // bad request produces a single error callback.
        if (!(null != order && checkUserArgs(state, uid) && isDeviceValid(devInfo))) {
            dialog.dismiss();
            return;
        }

        // 增加 SDK_VERSION
        try {
            // If re-parsing or putOpt fails, devInfo stays as received and simply lacks
            // SDK_VERSION.
            JSONObject jsonObject = new JSONObject(devInfo);
            jsonObject.putOpt("SDK_VERSION", ProviderHub.getVersion());
            devInfo = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String device = devInfo;

        final ProviderHub hub = ProviderHub.getInstance();

        // Prepare request context info.
        hub.setCloudUid(device);

        final PayManager runtime = PayManager.getInstance();
        // Device and uid are stored before login starts, so they are already in place when the
        // callback runs prepareRecharge.
        runtime.saveExtra(device, uid);

        hub.login(state, uid, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    hub.bindContext(activity);
                    // server_id is written onto the hub's user model only after a successful
                    // login; a missing key stores null.
                    hub.getUserModel().server = params.get("server_id");

                    // Run pay.
                    runtime.prepareRecharge(activity, dialog, order, listener);
                } else {
                    // On login failure the parsed order is dropped, the listener gets the user
                    // error and the dialog closes.
                    notifyError(Res.string("m4399_ope_pay_cloud_error_user"));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Both state and uid must be non-empty; otherwise the listener is told the user arguments are
     * bad.
     */
    private boolean checkUserArgs(String state, String uid) {
        if (!AlText.nonEmpty(state, uid)) {
            notifyError(Res.string("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }
        return true;
    }

    /**
     * Takes a string resource id, not text; every error from this class is reported as a failure
     * with code 5.
     */
    private void notifyError(int error) {
        listener.onRechargeFinished(false, 5, Res.getString(error));
    }

    /**
     * Returns null after notifying when money is missing, not an integer or zero, or when mark is
     * empty; for example "abc" and "0" both leave money_ at 0 and fail.
     */
    private Order parseOrder(Map<String, String> params) {
        String money = params.get("money");
        int money_ = 0;
        if (null != money) {
            try {
                money_ = Integer.parseInt(money);
            } catch (Throwable ignore) {
                // ignore.
            }
        }

        if (money_ == 0) {
            notifyError(Res.string("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }


        String mark = params.get("mark");
        if (TextUtils.isEmpty(mark)) {
            notifyError(Res.string("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }
        Order order = new Order(money_, mark);

        // support_excess defaults to false; only a case-insensitive "true" sets it, so "1" gives
        // false.
        String excess = params.get("support_excess");
        boolean excess_ = false;
        if (null != excess) {
            try {
                excess_ = Boolean.parseBoolean(excess);
            } catch (Throwable ignore) {
                // ignore.
            }
        }
        order.supportExcess(excess_);

        // Commodity is set only when non-empty; otherwise the Order keeps whatever it had from its
        // constructor.
        String comm = params.get("commodity");
        if (!TextUtils.isEmpty(comm)) {
            order.commodity(comm);
        }

        order.passthrough(buildPassthrough(params.get("passthrough")));

        return order;
    }

    /**
     * Parses origin as a JSON object, falling back to an empty object when origin is empty or
     * invalid, then sets source to 8002, replacing any existing source. For example, null gives an
     * object holding only source 8002, and an object holding a=1 keeps a and gains source.
     */
    private String buildPassthrough(String origin) {
        JSONObject extras = null;
        try {
            if (!TextUtils.isEmpty(origin)) {
                extras = new JSONObject(origin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null == extras) {
            extras = new JSONObject();
        }

        try {
            extras.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extras.toString();
    }
}
