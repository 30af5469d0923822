/*
 * Shows a phone-binding web page in a dialog and checks the OAuth session when it opens. Without a
 * valid user it closes itself and either runs the login-error handler or shows a toast. The page
 * reports back through the bindPhoneCallback bridge. Its code is kept in the public resultCode
 * field, which stays -2 until the page reports.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.OauthRequest;

public class BindPhoneDialog extends ViceDialog {
    /**
     * Constants for comparing against resultCode.
     */
    public static final int STATE_BOUND = 1;
    public static final int STATE_UNBOUND = 2;
    public int resultCode = -2;

    public BindPhoneDialog(Activity ctx, String title, String url,
                           boolean fullScreen) {
        super(ctx, url, new AbsDialog.Builder().title(title), fullScreen);
    }

    @Override protected void bindExtras() {
        super.bindExtras();

        // The check runs after the base extras are bound, and the dialog stays visible until the
        // result arrives.
        OauthRequest.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> res) {
                OauthModel oauthModel = res.data();
                if (oauthModel == null || !oauthModel.userValid()) {
                    BindPhoneDialog.this.dismiss();
                    // Codes 606 to 609 go to the shared login-error handler. Any other failure
                    // only shows its message.
                    if (res.code() == 606 ||
                            res.code() == 607 ||
                            res.code() == 608 ||
                            res.code() == 609) {
                        AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                                res.code(),
                                res.message());
                    } else {
                        ActivityExt.toast(res.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "bindPhoneCallback");
    }

    /**
     * onResult records the code and closes the dialog. result only records it, so the page stays
     * open.
     */
    @JavascriptInterface public void onResult(int resultCode, String msg) {
        this.resultCode = resultCode;
        dismiss();
    }

    @JavascriptInterface public void result(int resultCode, String msg) {
        this.resultCode = resultCode;
    }
}
