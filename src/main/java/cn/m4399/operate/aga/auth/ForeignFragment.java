/*
 * A full-screen web page that uses two JavaScript bridges to record whether the page reported an
 * update, and acts on that record when the fragment is destroyed. The page sets the flag either by
 * calling finishActivity on the "android" bridge or by passing one of three event names to send on
 * the "AppBridge" bridge. If the flag is set, onDestroy fetches the user and reruns the
 * anti-addiction check. On any result that is not a login failure, it broadcasts the close action
 * to the anti-addiction dialog, clears the session after a login success, and refreshes the check.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.addiction.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Only ever set to true, by either bridge, and never reset; onDestroy reads it once.
     */
    private boolean realNameUpdated;

    private void completeVerification() {
        ProviderHub.getInstance().fetchUserAsync(new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (!result.success()) {
                    ActivityExt.toast(result.message());
                    return;
                }

                ProviderHub.getInstance()
                        .getAntiCheck()
                        .check(result.data(), false, true, new AlListener<PopupConfig>() {
                            @Override
                            public void onFinished(AlResult<PopupConfig> result) {
                                // A login-failure result only shows its message. Any other result
                                // closes the dialog, clears the session only for a login success,
                                // and then refreshes the anti-addiction check.
                                if (OauthResults.isLoginFailed(result)) {
                                    ActivityExt.toast(result.message());
                                } else {
                                    // 通知关闭防沉迷弹窗
                                    Intent dismiss = new Intent(CloseDialog.closeAction);
                                    // The fetch starts in onDestroy, so this callback can run
                                    // after the fragment has lost its activity; in that case the
                                    // broadcast is skipped.
                                    if (getActivity() != null) {
                                        getActivity().sendBroadcast(dismiss);
                                    }

                                    if (OauthResults.isLoginSuccess(result)) {
                                        OauthResults.clearSession();
                                    }
                                    ProviderHub.getInstance().getAntiCheck().refresh();
                                }
                            }
                        });
            }
        });
        // The exit listener is told OK right away, without waiting for the asynchronous fetch
        // above to finish.
        if (ProviderHub.getInstance().getExitListener() != null)
            ProviderHub.getInstance().getExitListener().onFinished(AlResult.OK);
    }

    @Override
    public void onDestroy() {
        if (realNameUpdated) {
            completeVerification();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.addJsInterface(new ForeignJsInterface(), "android");
        // Registering the fragment itself exposes only its @JavascriptInterface method, send, to
        // the page, under the name AppBridge.
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    private class ForeignJsInterface {
        @JavascriptInterface
        public String device() {
            return ProviderHub.getInstance().getUid();
        }

        @JavascriptInterface
        public void finishActivity(String msg) {
            realNameUpdated = true;

            finishActivity2();
        }
    }

    @JavascriptInterface
    public void send(String data) {
        try {
            // Malformed JSON is only logged. A message with no name, or with any other name,
            // leaves the flag unchanged.
            JSONObject message = new JSONObject(data);
            String name = message.optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                realNameUpdated = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
