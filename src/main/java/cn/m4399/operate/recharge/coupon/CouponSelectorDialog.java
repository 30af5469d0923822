/*
 * Shows the coupon picker page for the current payment and turns its JavaScript calls into native
 * actions. The dialog is always fullscreen, loads the session's coupon URL and has a navigation
 * bar with refresh and back. CouponSelectorJsInterface, registered as opeNativeApi, lets the page
 * open the coupon list, return a chosen coupon, report events, run actions and read SDK and user
 * details. A selection replaces the pay manager's stored coupon list, goes to selectListener and
 * closes the dialog.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponSelectorDialog extends CouponBaseDialog {
    private final String selectedCouponId;
    private final boolean couponSelectChanged;
    private final AlListener<String> selectListener;
    private final AlListener<Void> refreshListener;

    public CouponSelectorDialog(Activity activity, String selectedCouponId,
                                boolean couponSelectChanged, AlListener<String> selectListener,
                                AlListener<Void> refreshListener) {
        // Load method 0 is passed to HtmlDialog. The page URL comes from the pay session, so the
        // session must exist before construction.
        super(activity, PayManager.getInstance().getSession().couponUrl, 0,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        this.selectedCouponId = selectedCouponId;
        this.couponSelectChanged = couponSelectChanged;
        this.selectListener = selectListener;
        this.refreshListener = refreshListener;
        setFullscreen(true);
    }

    private void setupNavigation() {
        new Navigation(getWindow().getDecorView())
                .title(Res.string("m4399_ope_coupon_title"))
                .toolsLayout(Res.layout("m4399_ope_coupon_nav_tools_single_iv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A visible page is asked to refresh through its own JavaScript;
                                // otherwise the page is reloaded. The click is reported either
                                // way, even when webView is null.
                                if (webView != null) {
                                    if (webView.getVisibility() == View.VISIBLE) {
                                        webView.invokeJsMethod("opeApi.onRefresh");
                                    } else {
                                        reloadPage();
                                    }
                                }
                                ClickEventReporter.reportEvent(54);
                            }
                        })
                .backAction(new View.OnClickListener() {
                    // Back only dismisses, which also runs the base dialog's receiver and sensor
                    // cleanup.
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        // Intercepts clicks on the navigation bar.
        View navigation = findViewById(Res.id("m4399_navigation_bar"));
        // The empty listener consumes taps on the bar.
        if (navigation != null) {
            navigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
        }
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();
        setupNavigation();
        // The selection listener is wrapped so the dialog dismisses right after selectListener
        // receives the coupon id.
        webView.addJsInterface(new CouponSelectorJsInterface(getOwnerActivity(),
                        webView, selectedCouponId, couponSelectChanged, new AlListener<String>() {
                    @Override
                    public void onFinished(AlResult<String> result) {
                        selectListener.onFinished(result);
                        dismiss();
                    }
                }, refreshListener),
                "opeNativeApi");
    }

    private static class CouponSelectorJsInterface {
        private final Activity activity;
        private final AlWebView alWebView;
        /**
         * This is the coupon id the dialog was opened with; sdk() exposes it only when
         * couponSelectChanged is true.
         */
        private final String activelySelectiveCouponId;
        private final boolean couponSelectChanged;
        private final AlListener<String> listener;
        private final AlListener<Void> refreshListener;

        public CouponSelectorJsInterface(Activity activity, AlWebView webView,
                                         String selectedCouponId,
                                         boolean couponSelectChanged,
                                         AlListener<String> listener, AlListener<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = webView;
            this.activelySelectiveCouponId = selectedCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        /**
         * Opens the coupon list and refreshes this page when it is closed.
         */
        @JavascriptInterface
        public void couponObtain(final String couponId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list opens non-fullscreen and translucent, with the page's coupon id
                    // passed as the list dialog's id.
                    CouponListDialog dialog = new CouponListDialog(activity,
                            ProviderHub.getInstance().getConfigData().couponConfig.listUrl, false, couponId, true);
                    dialog.show();
                    // When the list closes, this page refreshes and refreshListener receives OK,
                    // so the payment screen can update too.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (alWebView != null) {
                                alWebView.invokeJsMethod("opeApi.onRefresh");
                            }

                            if (refreshListener != null) {
                                refreshListener.onFinished(AlResult.OK);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Stores the usable coupons ("useAbleList") and returns the selected
         * "coupon_id" to the payment screen.
         *
         * @param jsonSelected selected coupon object
         */
        @JavascriptInterface
        public void couponSelector(String jsonSelected) throws JSONException {
            // begin parse
            final JSONObject selectiveCoupon = new JSONObject(jsonSelected);

            // If jsonSelected is not a JSON object, the constructor above has already thrown and
            // nothing below runs.
            List<Coupon> availableList = new ArrayList<>();
            // A missing or empty useAbleList leaves the list empty, and an empty list still clears
            // the stored coupons below.
            JSONArray availableArray = selectiveCoupon.optJSONArray("useAbleList");
            if (availableArray != null && availableArray.length() > 0) {
                for (int i = 0; i < availableArray.length(); i++) {
                    Coupon couponInfo = new Coupon();
                    couponInfo.fromJson(availableArray.optJSONObject(i));
                    availableList.add(couponInfo);
                }
            }

            // Update available coupons.
            PayManager.getInstance().getChannels().clear();
            // The list is cleared and refilled before the listener is posted, so the payment
            // screen already sees the new list when it receives the choice.
            PayManager.getInstance().getChannels().addAll(availableList);

            // Exit this dialog.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing coupon_id is delivered as an empty string, not null.
                    listener.onFinished(new AlResult<String>(AlResult.OK,
                            selectiveCoupon.optString("coupon_id")));
                }
            });

            // Stat to best coupon
            JSONObject ext = new JSONObject();
            // The report carries the page's best_coupon_id and coupon_pos (0 when absent), not the
            // chosen coupon. It is sent after the selection has been posted.
            ext.put("coupon_id", selectiveCoupon.optString("best_coupon_id"));
            ext.put("coupon_pos", selectiveCoupon.optInt("coupon_pos"));
            ClickEventReporter.reportEventWithExtend(108, String.valueOf(ext));
        }

        @JavascriptInterface
        public void forwardEvent(int event, String extraEvent) {
            // Page events are posted as toast events, with their extra data passed on unchanged.
            ClickEventReporter.postToastEvent(event, extraEvent);
        }

        @JavascriptInterface
        public void kickOut(String jsonErr) throws JSONException {
            JSONObject jo = new JSONObject(jsonErr);

            // Parses the page's error JSON and passes its toast text to the login error handler.
            // The handler runs against the provider hub's activity, not the dialog's owner.
            AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                    606, jo.optString("toast"));
        }

        @JavascriptInterface
        public String lookupUrl(String target) {
            // Domain lookups go to the network recovery context.
            return NetworkContext.recovery().lookup(target);
        }

        @JavascriptInterface
        public void performAction(String jsonAction) throws JSONException {
            JSONObject jo = new JSONObject(jsonAction);

            ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
            // The action JSON is parsed into an ActionModel and launched from the dialog's owner
            // activity.
            actionModel.parse(jo);
            ActionLauncher.startAction(activity, actionModel);
        }

        @JavascriptInterface
        public void reportDomain(String target, int resultCode) {
            // Reports a domain's HTTP result to the same recovery context that lookupUrl uses.
            NetworkContext.recovery().reportHttp(target, resultCode);
        }

        /**
         * SDK information: device, env, versionName, versionCode, ua,
         * isPortrait, couponId and money.
         *
         * @return json string
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            JSONStringer js = new JSONStringer();
            // couponId is written as JSON null unless the selection changed; money is the current
            // order's assign value.
            js.object()
                    .key("device").value(ProviderHub.getInstance().getUid())
                    .key("env").value(ProviderHub.getInstance().getEncryptedUid())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("isPortrait").value(OperateCenter.getInstance().getConfig().isPortrait())
                    .key("couponId").value(couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(PayManager.getInstance().getPayOrder().getAssign())
                    .endObject();

            return js.toString();
        }

        /**
         * 当前用户的信息
         *
         * @return json string
         */
        @JavascriptInterface
        public String user() throws JSONException {
            // Fields come from the current user model. accountType falls back to a fixed default
            // when the login type preference is not set.
            UserModel user = ProviderHub.getInstance().getUserModel();
            JSONStringer js = new JSONStringer();
            return js.object()
                    .key("uid").value(user.uid)
                    .key("accessToken").value(user.accessToken)
                    .key("state").value(user.state)
                    .key("avatar").value(user.avatar)
                    .key("nick").value(user.nick)
                    .key("name").value(user.name)
                    .key("server").value(user.server)
                    .key("accountType")
                    .value(SdkPreference.get("key_login_type", "4399")).endObject().toString();
        }
    }
}
