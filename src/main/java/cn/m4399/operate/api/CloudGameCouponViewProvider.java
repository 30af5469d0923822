/*
 * Builds a web view for a coupon page and exposes a JavaScript bridge named "opeNativeApi".
 * Through it the page reads user, game, SDK, game-box and device data as JSON strings, and asks
 * native code to run actions, sync coupon counts, save a user, kick the user out or show a
 * confirmation dialog. getView must run first: it inflates the layout, stores the web view that
 * refreshCouponView later uses, and loads the configured URL with a CouponErrorHandler. That
 * handler shares errorView with this class. Bridge calls that change the UI are posted to the
 * activity's UI thread.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 卡券专区界面提供方，用于接入方向SDK请求要显示的卡券专区界面。
 */
public class CloudGameCouponViewProvider {
    /**
     * Null until getView runs, and refreshCouponView does nothing while it is null; each getView
     * call replaces it.
     */
    private AlWebView webView;
    /**
     * Package-visible so CouponErrorHandler can inflate it once from the stub and reuse it on
     * later load errors.
     */
    View errorView;

    /**
     * 获取游戏的卡券专区界面，需由接入方添加到自身的显示活动之中。
     *
     * @param activity 当前要显示卡券专区的活动
     * @param gameBoxToken 用户的 token，提供给卡券专区页面
     * @param kickOutListener 卡券专区页面要求将用户踢出时回调
     * @param verifyListener 验证弹窗中点击确认时回调
     * @return 加载了游戏相应卡券专区的界面对象，需要将其添加到当前的显示活动中
     */
    public View getView(final Activity activity, final String gameBoxToken,
                        final OpeResultListener kickOutListener,
                        final OpeResultListener verifyListener) {
        View rootView =
                activity.getLayoutInflater().inflate(Res.layout("m4399_ope_support_fragment_html"),
                        null);
        // The view with this id must be an AlWebView, or the generic findViewById cast fails with
        // a ClassCastException.
        webView = rootView.findViewById(Res.id("m4399_webview_parent"));
        webView.addJsInterface(new JsInterface(activity, gameBoxToken, kickOutListener,
                verifyListener), "opeNativeApi");
        String url = ProviderHub.getInstance().getConfigData().coupon.url;
        webView.loadUrl(url, createErrorHandler(activity, rootView, webView, url),
                createUrlInterceptors());

        return rootView;
    }

    /**
     * 刷新卡券专区的数据；若有云支付标记，则通知页面充值完成。
     */
    public void refreshCouponView() {
        if (webView != null) {
            // The page's refresh function is called through a javascript: URL. The cloud-pay flag
            // is then reported once and cleared, so a later refresh does not report the same
            // recharge again.
            webView.loadUrl("javascript:window.couponRenderRefresh();");

            if (PayManager.getInstance().isCloudPay()) {
                webView.invokeJsMethod("opeApi.onRecharge");
                PayManager.getInstance().setCloudPay(false);
            }
        }
    }

    private UrlInterceptor[] createUrlInterceptors() {
        return new UrlInterceptor[0];
    }

    /**
     * This provider is passed in so the handler can store and reuse the error view on it.
     */
    private UrlErrorHandler createErrorHandler(Activity activity,
                                               View rootView,
                                               AlWebView webView,
                                               String url) {
        return new CouponErrorHandler(this, rootView, webView, url, activity);
    }

    /**
     * 该类作为一个到 SDK 的通道对外暴露，方便卡券专区在需要时调用。
     */
    private static class JsInterface {
        private final Activity activity;
        private final String gameBoxToken;
        private final OpeResultListener kickOutListener;
        private final OpeResultListener verifyListener;

        public JsInterface(Activity activity,
                           String gameBoxToken,
                           OpeResultListener kickOutListener,
                           OpeResultListener verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // accountType is a fixed literal; only the token varies between instances.
            return new JSONStringer().object()
                    .key("gameBoxToken").value(gameBoxToken)
                    .key("accountType").value("4399")
                    .endObject().toString();
        }

        @JavascriptInterface
        public String game() throws JSONException {
            // union is an empty string when there is no pay session; every other value comes from
            // the config and game data.
            PayConfig params = PayManager.getInstance().getSession();
            AccountInfo info = ProviderHub.getInstance().getConfigData();
            AccountInfo.BoxInfo boxInfo = info.boxInfo;
            AccountInfo.GameInfo clientInfo = info.gameInfo;
            OperateConfig config = OperateCenter.getInstance().getConfig();
            return new JSONStringer().object()
                    .key("union").value(params == null ? "" : params.gameUnion)
                    .key("key").value(config.getGameKey())
                    .key("pkgName").value(AlContext.appContext().getPackageName())
                    .key("clientId").value(clientInfo.clientId)
                    .key("boxId").value(boxInfo.boxId)
                    .key("forumId").value(boxInfo.forumsId)
                    .key("circleId").value(boxInfo.gamehubId)
                    .key("orientation").value(config.getOrientation())
                    .key("team").value(clientInfo.team)
                    .endObject().toString();
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // isPortrait is true only for the two portrait constants checked here, so reverse
            // portrait, unspecified and landscape modes report false.
            int screenOrientation = activity.getRequestedOrientation();
            JSONStringer stringer = new JSONStringer().object()
                    .key("isPortrait").value(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .key("forCloud").value(ProviderHub.getInstance().isForCloud2())
                    .key("source").value(Res.getString(Res.string("m4399_ope_could_game_coupon_general")))
                    .key("device").value(ProviderHub.getInstance().getUid())
                    .key("env").value(ProviderHub.getInstance().getEncryptedUid())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && RecordFacade.isRecordShowing())
                    .key("cid").value("");
            // The window size fields are added only on API 23 and above. Each dimension is doubled
            // before px2dip, so a 540 px width is converted as 1080 px, and both close sizes are
            // always 0.
            if (Build.VERSION.SDK_INT >= 23) {
                Window window = activity.getWindow();
                int width = Res.px2dip(DialogLayoutHelper.getWindowDimension(window, "width") * 2);
                int height = Res.px2dip(DialogLayoutHelper.getWindowDimension(window, "height") * 2);
                int mainWidth = Res.px2dip(DialogLayoutHelper.getWindowDimension(window, "left") * 2);
                int viceWidth = Res.px2dip(DialogLayoutHelper.getWindowDimension(window, "viceWidth") * 2);

                stringer = stringer
                        .key("width").value(width)
                        .key("height").value(height)
                        .key("mainWidth").value(mainWidth)
                        .key("viceWidth").value(viceWidth)
                        .key("closeWidth").value(0)
                        .key("closeHeight").value(0);
            }
            return stringer.endObject().toString();
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            return new JSONStringer().object()
                    .key("installed").value(AlChecker.isGameBoxInstalled())
                    .key("udid").value(ProviderHub.getInstance().getPersistentUdid())
                    .key("versionName").value(App.gameBoxVersionName())
                    .key("versionCode").value(App.gameBoxVersionCode())
                    .endObject().toString();
        }

        @JavascriptInterface
        public String device() throws JSONException {
            return new JSONStringer().object()
                    .key("model").value(Build.MODEL)
                    .key("version").value(Device.SystemVersion)
                    .key("api").value(Build.VERSION.SDK_INT)
                    .key("network").value(Device.networkType())
                    .endObject().toString();
        }

        @JavascriptInterface
        public void performAction(String json) throws JSONException {
            // Invalid JSON throws a JSONException here, before any action is parsed or launched.
            JSONObject params = new JSONObject(json);
            ActionLauncher.ActionModel action = new ActionLauncher.ActionModel();
            action.parse(params);

            ActionLauncher.startAction(activity, action);
        }

        @JavascriptInterface
        public boolean hasGameStore() {
            return OperateCenter.getInstance().hasGameStore();
        }

        @JavascriptInterface
        public void openGameStore() {
            // Bridge methods are not called on the UI thread, so opening the store is posted to
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperateCenter.getInstance().getGameStore().open();
                }
            });
        }

        @JavascriptInterface
        public String sync(String couponJson) throws JSONException {
            // Each key is stored as uid-key with its integer count, and refresh runs after every
            // put, so n keys cause n refreshes. With uid 42 and input {"a":3}, the map gets "42-a"
            // = 3, and every "42-" is stripped from the returned string. A value that is not an
            // integer makes getInt throw, and any keys stored before it stay stored.
            CouponDelayManager sdkCoupon = ProviderHub.getInstance().getSession();
            JSONObject coupons = new JSONObject(couponJson);
            Iterator<String> keys = coupons.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sdkCoupon.getCoupons().put(ProviderHub.getInstance().getUserModel().uid + "-" + key, coupons.getInt(key));

                sdkCoupon.refresh();
            }

            // 返回前去掉键中的 "uid-" 前缀
            return sdkCoupon.getCoupons().toString().replaceAll(ProviderHub.getInstance().getUserModel().uid + "-", "");
        }

        @JavascriptInterface
        public void refreshUser(String userJson) throws JSONException {
            UserModel user = new UserModel();
            // Invalid JSON throws before anything is saved.
            user.parse(new JSONObject(userJson));
            ProviderHub.getInstance().saveUser(user);
        }

        @JavascriptInterface
        public void kickOut(String e) throws JSONException {
            // Parsing runs on the bridge thread, so bad JSON throws before anything is posted. A
            // missing code becomes 0 and a missing toast becomes an empty string.
            final JSONObject params = new JSONObject(e);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kickOutListener.onResult(params.optInt("code"), params.optString("toast"));
                }
            });
        }

        @JavascriptInterface
        public void bindPhone(final String e) {
            // Each call creates and shows a new VerifyDialog on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new VerifyDialog(activity, verifyListener).show();
                }
            });
        }
    }

    /**
     * A confirmation dialog in which only the confirm button calls the listener, with code 0 and
     * the content text, before dismissing. The close icon dismisses without calling the listener,
     * and touching outside the dialog does not close it.
     */
    private static class VerifyDialog extends AbsDialog {
        private final OpeResultListener listener;

        public VerifyDialog(Activity activity, OpeResultListener listener) {
            super(activity,
                    new AbsDialog.Builder()
                            .layout(Res.layout("m4399_ope_coupon_verify_dialog"))
                            .cancelable(true)
                            .width(Res.dimen("m4399_ope_dialog_width_304")));
            setCanceledOnTouchOutside(false);
            setOwnerActivity(activity);

            this.listener = listener;
        }

        @Override
        protected void bindExtras() {
            findViewById(Res.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            AlignTextView title = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView content = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_content"));
            Button confirm = findViewById(Res.id("m4399_ope_id_btn_coupon_verify_confirm"));

            title.setData(Res.getString(Res.string("m4399_ope_could_game_coupon_verify_title")), Res.color("m4399_ope_color_333333"), 4.5f, 16);
            content.setData(Res.getString(Res.string("m4399_ope_could_game_coupon_verify_content")), Res.color("m4399_ope_color_666666"), 2f, 14);
            confirm.setText(Res.string("m4399_ope_could_game_coupon_verify_button"));

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onResult(0, Res.getString(Res.string("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }

        @Override
        protected void bindContent() { }
    }
}
