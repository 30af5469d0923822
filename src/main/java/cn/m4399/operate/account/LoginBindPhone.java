/*
 * Holds, in static fields, the phone-binding settings read from each OAuth response by
 * parseConnects, which OauthModel.isSuccess calls. After login, checkBindPhone uses those fields
 * either to report success at once or to open BindPhoneFragment as a full-screen web page. The
 * page reports through JavaScript calls or closes on a UserModel notification. Its onDestroy then
 * calls the stored callback with success code 0, or logs out and reports code 1. parseConnects
 * must run before checkBindPhone, and the callback stays in a static field until the page is
 * destroyed.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.BindPhoneHelper;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 处理绑定手机号码相关的字段。
 */
public class LoginBindPhone {
    /**
     * Only bindEnabled is cleared on the early-return paths; skipEnabled, title and url keep
     * values from an earlier response until a phone event sets them again.
     */
    static private boolean bindEnabled;
    static private boolean skipEnabled;

    static private String title;
    static private String url;

    /**
     * Set on each checkBindPhone that opens the page and read once in BindPhoneFragment.onDestroy.
     */
    static private AlListener<Void> callback;

    /**
     * Reads the "connects" block of an OAuth response into static state that checkBindPhone reads
     * later. bindEnabled is cleared when the block is absent, is not a redirect, or its url type
     * is not "phone".
     */
    public static void parseConnects(JSONObject data) {
        JSONObject connects = data.optJSONObject("connects");
        if (null == connects) {
            bindEnabled = false;
            return;
        }

        JSONObject event = connects.optJSONObject("event");
        if (null == event || !event.optString("type").equals("redirect")) {
            bindEnabled = false;
            return;
        }

        JSONObject eventUrl = event.optJSONObject("url");
        if (null != eventUrl && eventUrl.optString("type").equals("phone")) {
            // Skipping is allowed exactly when the event carries a btn_skip object.
            skipEnabled = null != event.optJSONObject("btn_skip");
            title = event.optString("title");
            bindEnabled = true;

            // "{gameBoxTestDomain}/open/site/pages/phone.html#/oauthPage2?token=xx"
            // 要替换成 “{gameBoxTestDomain}/open/site/pages/phone.html?isHideTop=1#/oauthPage2?token=xx”
            String[] pair = eventUrl.optString("value").split("#");
            // For "a.html#/p?token=x" the pair is ["a.html", "/p?token=x"], which gives
            // "a.html?isHideTop=1#/p?token=x". A value without '#' leaves url as before, and text
            // after a second '#' is dropped.
            if (pair.length > 1) {
                url = pair[0] + "?isHideTop=1#" + pair[1];
            }
        } else {
            bindEnabled = false;
        }
    }

    /**
     * 判断当前是否需要绑定手机号码。
     * <p>
     * 如果需要绑定手机号码，就启动绑定手机页面，并在其中监听是否完成绑定，以及将结果反映给
     * 调用方。
     *
     * @param activity The context activity
     * @param verifyCallback  请求完成后，验证成功或取消验证都会回调。
     */
    public static void checkBindPhone(final Activity activity, AlListener<Void> verifyCallback) {
        if (!AlChecker.isActivityValid(activity)) {
            // With an invalid activity, verifyCallback is not called at all.
            return;
        }

        if (!bindEnabled || TextUtils.isEmpty(url)) {
            // 不启用此功能，或者没有绑定手机号的网址，则直接回调登录成功。
            verifyCallback.onFinished(AlResult.OK);
            return;
        }

        // The callback is stored before the bind helper runs, so the fragment's onDestroy can find
        // it.
        callback = verifyCallback;

        BindPhoneHelper.startBind(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                // The page opens only on code 0. Any other code opens nothing, and the stored
                // callback is not called from here.
                if (code == 0) {
                    HtmlFragment.Creator()
                            .clazz(BindPhoneFragment.class)
                            .title(title)
                            .url(url)
                            .navigation(0)
                            .start(activity, OperateActivity.class);
                }
            }
        });
    }

    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {

        /**
         * Result codes sent by the web page through onResult or result.
         */
        private static final int STATUS_BOUND = 2;
        private static final int STATUS_SKIPPED = 1;

        private int resultCode;
        private String resultMessage;

        @Override
        protected void initViews() {
            super.initViews();

            if (!AlChecker.isActivityValid(getActivity())) {
                return;
            }

            // Cancelable follows skipEnabled, matching onBackPressed below.
            setCancelable(skipEnabled);
            // Registered here and removed in onDestroy; a UserModel notification in between closes
            // the page.
            ProviderHub.getInstance().addObserver(this);
            // 添加回调，供网页上的相关按钮回调用。
            webView.addJsInterface(this, "bindPhoneCallback");

            new Navigation(findView(Res.id("m4399_navigation_bar")))
                    .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The nav tool closes the page without setting a code, so
                                    // onDestroy decides the outcome from skipEnabled and any
                                    // earlier result call.
                                    finishActivity2();
                                }
                            });
            // When skipping is allowed, the right nav item becomes the skip label and the return
            // arrow is hidden; otherwise the right item is hidden.
            if (skipEnabled) {
                TextView right = (TextView) findView(Res.id("m4399_operate_nav_right"));
                right.setText(Res.getString(Res.string("m4399_ope_account_bind_skip")));
                right.setTextSize(14);
                right.setTextColor(Res.getColor(Res.color("m4399_ope_color_bind_skip")));

                setVisibleOrInvisible(Res.id("m4399_nav_return"), false);
            } else {
                setVisibleOrInvisible(Res.id("m4399_operate_nav_right"), false);
            }
        }

        @Override
        protected void closeDialog() {
            finishActivity2();
        }

        @Override
        public boolean onBackPressed() {
            return !skipEnabled;
        }

        @Override
        public void onDestroy() {
            // With skipEnabled, any close counts as success. For example, skipEnabled false and
            // resultCode 0 ends the account session and reports failure code 1.
            if (resultCode == STATUS_BOUND || resultCode == STATUS_SKIPPED || skipEnabled) {
                // 绑定成功、用户关闭此页面或跳过绑定以完成登录流程。
                callback.onFinished(new AlResult<Void>(0, true, resultMessage));
            } else {
                // 绑定页面返回原登录网页，那么取消登录流程。
                AccountFacade.logoutWithCallback(false);
                callback.onFinished(new AlResult<Void>(1, false, resultMessage));
            }

            // Removes the ProviderHub observer added in initViews.
            ProviderHub.getInstance().removeObserver(this);
            super.onDestroy();
        }

        @JavascriptInterface
        public void onResult(int code, String msg) {
            // Stores the page's final code and message for onDestroy, then closes the page.
            resultCode = code;
            resultMessage = msg;
            finishActivity2();
        }

        @JavascriptInterface
        public void result(int code, String msg) {
            // Records a status without closing. Code 1 hides the skip item, but a later close with
            // this code still counts as success.
            resultCode = code;
            resultMessage = msg;
            if (code == 1) {
                // 隐藏跳过按钮
                setVisibleOrInvisible(Res.id("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void update(Observable observable, Object o) {
            if (o instanceof UserModel) {
                // A new UserModel closes the page, and the stored code then decides the callback.
                finishActivity2();
            }
        }
    }
}
