/*
 * Full-screen HTML captcha dialog that reports its outcome through one AlListener: a pass from the
 * page's JavaScript delivers an OK result with verification fields, and any other dismiss delivers
 * a cancelled result with code 3.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends HtmlFullScreenDialog {
    private final String abId;
    protected final AlListener<RetValue> listener;

    public SmVerifyDialog(
            Activity activity, String htmlCaptcha, String abId, AlListener<RetValue> cb) {
        super(
                activity,
                htmlCaptcha,
                new Builder().title(Res.string("m4399_ope_verify_dialog_title")));
        this.abId = abId;
        listener = cb;
    }

    /**
     * Every dismissal that goes through this override, including a user close, sends the cancelled
     * result after the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        listener.onFinished(
                new AlResult<RetValue>(
                        3,
                        false,
                        Res.string("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();
        bindJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    private class SmJsInterface {
        private final static String VERIFY_TYPE = "2";

        /**
         * Errors are logged and shown as a toast, and the dialog stays open for another try.
         */
        @JavascriptInterface
        public void onError(String type, String errMsg) {
            AccountFacade.LOGGER.v("******> validate failed: {0}, {1}", type, errMsg);
            ActivityExt.toast(errMsg);
        }

        @JavascriptInterface
        public void onSuccess(String argJson) {
            try {
                JSONObject json = new JSONObject(argJson);
                // A result with pass false is ignored, and the dialog stays open.
                if (json.optBoolean("pass")) {
                    RetValue verification = new RetValue()
                            .chain("rid", json.optString("rid"))
                            .chain("pass", String.valueOf(json.optBoolean("pass")))
                            .chain("ab_id", abId)
                            .chain("type", VERIFY_TYPE);
                    listener.onFinished(new AlResult<RetValue>(AlResult.OK, verification));
                    // Calling the superclass dismiss skips this class's override, so no cancelled
                    // result follows the OK one.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ActivityExt.toast(Res.string("m4399_network_error_parse"));
            }
        }
    }
}
