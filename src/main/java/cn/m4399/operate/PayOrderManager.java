/*
 * Builds and sends a pay order request, then turns the server's stat field into a listener result
 * or a follow-up dialog. submit merges buildParams with the caller's params, may switch to the
 * department API, stores the Request in a field and calls requestOrder. requestOrder always
 * executes that stored request, so a captcha retry resends the same body, and requestOrder must
 * not run before submit. handleResult passes "success" through and shows the age dialog for the
 * id-card statuses. It shows a captcha for request_unusual, maps bz_success to code 41 and reports
 * every other stat as failure code 3.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.addiction.anti.AgaDialog;
import cn.m4399.operate.addiction.anti.AntiAuthHelper;
import cn.m4399.operate.addiction.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderManager {
    /**
     * Result code the listener receives when the order is blocked on the age check and the age
     * dialog has been shown.
     */
    public static final int RESULT_AGA = 256;
    public static final String STATUS_REQUEST_UNUSUAL = "request_unusual";
    public static final String STATUS_MARK_REPEAT = "mark_repeat";
    private static final String STATUS_IDCARD_NONE = "idcard_none";
    private static final String STATUS_IDCARD_LESS_8 = "idcard_less_8";
    private static final String STATUS_IDCARD_LESS_16 = "idcard_less_16";
    private static final String STATUS_IDCARD_LESS_18 = "idcard_less_18";
    private static final String STATUS_BZ_SUCCESS = "bz_success";

    /**
     * Set by submit and reused by retries and event reports, so one manager tracks only its latest
     * order.
     */
    private Request request;

    private void showCaptcha(final FragmentActivity activity,
                             final OrderModel session, final AlListener<JSONModel> listener) {
        new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int status) {
                // Status 1 fails with code 1 and the evaded message; any other status resends the
                // stored request.
                if (status == 1) {
                    listener.onFinished(new AlResult<>(1, false,
                            Res.string("m4399_ope_pay_captcha_msg_evaded")));
                } else {
                    requestOrder(activity, session, listener);
                }
            }
        }.show();
    }

    /**
     * Starts from the hub's params, then session.extra, then fixed keys; later puts overwrite
     * earlier ones, so extra cannot override mark, pay_money, uid or the other keys set below.
     */
    public static Map<String, String> buildParams(OrderModel session) {
        String payName = session.getPrice().getSubject();
        String channel = session.getChannelId();

        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.putAll(session.extra);
        params.put("ac", "api");

        final String orderNo = session.getMark();
        params.put("mark", orderNo);
        params.put("cp_mark", session.origin.mark());
        // The same calcAssign value is fed into the signature, so both must stay in step.
        params.put("pay_money", String.valueOf(session.calcAssign()));
        params.put("jelock", "1");
        // If using coupon
        final Coupon coupon = session.getCoupon();
        // Coupon keys are added only when the session carries a coupon.
        if (coupon != null) {
            params.put("coupon_id", session.getCouponId());
            params.put("coupon_quota", String.valueOf(coupon.quota));
        }

        params.put("subject", Encode.urlEncode(payName));
        params.put("pay_type", channel);

        final UserModel user = ProviderHub.getInstance().getUserModel();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);
        AccountInfo config = ProviderHub.getInstance().getConfigData();
        String union = PayManager.getInstance().getSession().gameUnion;
        // Keep the game_union submitted the same as sdk_sign
        params.put("game_union", union);
        params.put("game_name", config.gameInfo.gameName);
        // The signature covers union, channel, amount, order number, uid, url-encoded name and
        // token, base64-encoded together and then MD5-hashed.
        String signature = Sign.md5(Encode.base64(union, channel, session.calcAssign(), orderNo,
                user.uid, Encode.urlEncode(user.name), user.accessToken));

        // Sends only the 16 characters at indexes 8 to 23 of the digest string.
        params.put("sdk_sign", signature.substring(8, 24));

        // Passthrough is normalised to compact JSON text, never to raw input.
        params.put("backupInfo", toJsonString(session.origin.passthrough()));

        return params;
    }

    /**
     * Reparses and reserialises valid JSON, so '{ "a" : 1 }' becomes '{"a":1}'; null, empty or
     * unparsable input gives "{}".
     */
    private static String toJsonString(String jsonString) {
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                return new JSONObject(jsonString).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    public void submit(FragmentActivity activity, OrderModel session, Map<String, String> params,
                       AlListener<JSONModel> listener) {
        PayManager runtime = PayManager.getInstance();

        // Caller params are applied last, so they override any key from buildParams.
        Map<String, String> esParams = buildParams(session);
        esParams.putAll(params);
        String api = PayApiConfig.payApi;

        // When recharge is allowed, ac and the endpoint switch to the department path, overriding
        // even a caller-supplied ac.
        if (runtime.canRecharge()) {
            esParams.put("ac", "department");
            api = runtime.getSession().departmentApi;
        }

        // Built once per submit; requestOrder and the captcha retry execute this same instance
        // again.
        request = Request.post().api(api).loggable(PayManager.LOG).body(esParams);

        requestOrder(activity, session, listener);
    }

    private void requestOrder(final FragmentActivity activity, final OrderModel session,
                              final AlListener<JSONModel> listener) {
        request.execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> r) {
                // A transport failure is reported with the request body and code, then handed to
                // the listener unchanged.
                if (r.success()) {
                    handleResult(activity, session, r, listener);
                } else {
                    new EventReport().event("pay.order").params(request.body())
                            .message(String.valueOf(r)).code(r.code()).report();

                    listener.onFinished(r);
                }
            }
        });
    }

    private void handleResult(final FragmentActivity activity, final OrderModel session,
                              AlResult<JSONModel> r, AlListener<JSONModel> listener) {
        JSONObject json = r.data().json();

        // A missing stat reads as "error", which lands in the default branch.
        String stat = json.optString("stat", "error");
        // msg and error_msg are joined. Both empty gives the parse-error text, and a joined result
        // of exactly "null" (for example msg empty and error_msg a JSON null) gives the e_data
        // text.
        String msg = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = Res.getString(Res.string("m4399_network_error_parse"));
        } else if (TextUtils.equals(msg, "null")) {
            msg = Res.getString(Res.string("m4399_ope_pay_status_failed_details_e_data"));
        }

        switch (stat) {
            // Passes the original network result through untouched.
            case "success":
                listener.onFinished(r);
                return;

            case STATUS_IDCARD_NONE:
            case STATUS_IDCARD_LESS_8:
            case STATUS_IDCARD_LESS_16:
            case STATUS_IDCARD_LESS_18:
                // The listener is told at once; it does not wait for the dialog's outcome.
                showAgaDialog(activity, session, json, msg);
                listener.onFinished(new AlResult<>(RESULT_AGA, false,
                        Res.string("m4399_ope_pay_status_failed_details_aga"), r.data()));
                break;

            // The listener is not called here; the captcha result later either fails it or
            // triggers a resend.
            case STATUS_REQUEST_UNUSUAL:
                // Show captcha dialog
                showCaptcha(activity, session, listener);
                break;
            case STATUS_BZ_SUCCESS:
                // Business-mode success still reports failure, with code 41.
                listener.onFinished(new AlResult<>(41, false,
                        Res.string("m4399_ope_pay_status_bz_mode_details")));
                break;

            // mark_repeat shares the default path: reported as an event with code 3, then failed
            // with the server message.
            case STATUS_MARK_REPEAT:
            default:
                new EventReport().event("pay.order").params(request.body())
                        .message(String.valueOf(json)).code(3).report();

                listener.onFinished(new AlResult<>(3, false, msg, r.data()));
                break;
        }
    }

    private void showAgaDialog(final Activity activity, final OrderModel session,
                               JSONObject json, String msg) {
        final AddictionModel model = new AddictionModel();
        // The dialog's model is parsed from the same response JSON that carried the status.
        model.applyJson(json);

        new AgaDialog(activity, model, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail link opens the forum post named by the model's url and forum id.
                openPayUrl(activity, model.detailUrl, model.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirm button runs the anti-addiction check against this dialog.
                verifyAntiAddiction(activity, (AgaDialog) dialog, session);
            }
        }).show();
    }

    private void verifyAntiAddiction(final Activity activity, AgaDialog dialog, final OrderModel session) {
        AntiAuthHelper.checkAndShow(activity, dialog, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> r) {
                // Only a passed check with a still-valid activity unlocks the coupon and finishes
                // the activity; a failure leaves it open.
                if (r.success() && AlChecker.isActivityValid(activity)) {
                    if (session.hasCoupon()) {
                        // Remove lock following the same order.
                        session.getCoupon().unlock(session.origin.mark(), session.calcAssign(),
                                session.getStatus());
                    }
                    activity.finish();
                }
            }
        });
    }

    private void openPayUrl(final Activity activity, String detailUrl, int forumsId) {
        // An empty url is logged and nothing opens.
        if (TextUtils.isEmpty(detailUrl)) {
            PayManager.LOG.e("WARNING:  error for url isEmpty");
            return;
        }

        // Opens the post inside the game box when its router action is installed; otherwise loads
        // the url in a full-screen BBS fragment.
        if (GameBoxLauncher.isActionInstalled("com.m4399.gamecenter.action.ROUTER")) {
            int opId = 0;
            if (detailUrl.contains("-")) {
                // The post id follows the last '-' of the url
                String id = detailUrl.substring(detailUrl.lastIndexOf("-") + 1);
                try {
                    // A url ending in "post-123" yields 123; a non-numeric tail keeps the id at 0.
                    int integerId = Integer.parseInt(id);
                    opId = integerId;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            GameBoxLauncher launcher = new GameBoxLauncher();
            launcher.setTraceRes(Res.string("m4399_ope_game_box_from_recharge"))
                    .forPostDetail(opId, forumsId, "extra_pay_anti")
                    .launchOn(activity);
        } else {
            HtmlFullScreenFragment54.newCreator()
                    .clazz(BBSFragment.class).url(detailUrl).navigation(1)
                    .start(activity, OperateActivity.class);
        }
    }
}
