/*
 * Shows an account-cancellation web page in a dialog. On open it checks the OAuth session and
 * closes itself when no valid user comes back. It then exposes finish, getLoginType and logout to
 * the page as AppBridge. The page drives what happens next: finish closes either all dialogs or
 * just this one, and logout signs the user out and closes the user center.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.OauthRequest;

public class CancelAccountHtmlDialog extends ViceDialog {
    public CancelAccountHtmlDialog(Activity ctx, String title, String url, boolean fullScreen) {
        super(ctx, url, new AbsDialog.Builder().title(title), fullScreen);
    }

    @JavascriptInterface public void finish(boolean success) {
        // finish(true) sends close broadcasts through the current activity rather than dismissing
        // only this dialog. finish(false) dismisses just this dialog.
        if (success) { // finish logic
            DialogLayoutHelper.sendCloseBroadcasts(ProviderHub.getInstance().getActivity());
        } else { // back logic
            dismiss();
        }
    }

    @JavascriptInterface public String getLoginType() {
        // Returns the stored login type, or a fixed default when none has been saved.
        return SdkPreference.get("key_login_type", "4399");
    }

    @Override protected void bindExtras() {
        super.bindExtras();

        OauthRequest.requestOauth(new AlListener<OauthModel>() {
            @Override public void onFinished(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                if (oauthModel == null || !oauthModel.userValid()) {
                    CancelAccountHtmlDialog.this.dismiss();
                    // Codes 606 to 609 go to the shared login-error handler. Other failures only
                    // show their message.
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                                result.code(),
                                result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "AppBridge");
    }

    @JavascriptInterface public void logout() {
        // Bridge calls arrive off the main thread, so the logout and the close broadcast are
        // posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                AccountFacade.logoutWithCallback(true);
                UserCenterDialogs.sendCloseBroadcast(ProviderHub.getInstance().getActivity());
            }
        });
    }
}
