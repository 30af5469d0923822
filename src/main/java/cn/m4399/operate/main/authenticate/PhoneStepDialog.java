/*
 * Full-screen web page for the phone binding step. The page calls onResult through the
 * bindPhoneCallback JavaScript object. The result code and message are stored and the dialog is
 * dismissed, which clears the owning StPhone's running flag.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.app.AbsDialog;

class PhoneStepDialog extends HtmlFullScreenDialog {
    final AuthStep.StPhone owner;
    final OpeResultListener resultListener;
    /**
     * The code stays 55 if the dialog closes before the page reports a final status.
     */
    int resultCode = 55;
    String resultMessage = "";

    PhoneStepDialog(AuthStep.StPhone owner,
                    Activity activity, String url, int gravity,
                    AbsDialog.Builder builder, OpeResultListener listener) {
        super(activity, url, gravity, builder);
        this.owner = owner;
        this.resultListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        owner.running = false;
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new PhoneStepDismissListener(this));
    }

    class JsInterface {
        @JavascriptInterface
        public void onResult(int status, String message) {
            AuthManager.LOG.v("///=== Authentication after phone: {0}, {1}", status, message);

            // Status 1 is ignored and the page stays open. Status 2 records 50 and marks the phone
            // bound. -2 or any other status keeps the current code but still closes the dialog
            // with the page's message.
            if (status == 1) {
                return;
            }

            if (status == 2) {
                resultCode = 50;
                ProviderHub.getInstance().getUserModel().phoneBound = 2;
            } else if (status == -2) {
                resultCode = 55;
            }

            resultMessage = message;
            dismiss();
        }
    }

}
