/*
 * Full-screen phone-binding page with the same bindPhoneCallback bridge but no session check.
 * onResult records the page's code and closes the dialog, while result only records it. resultCode
 * is -2 until the page calls either one.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneFullScreenDialog extends HtmlFullScreenDialog {
    public static final int STATE_BOUND = 1;
    public static final int STATE_UNBOUND = 2;
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(Activity ctx, String url) {
        // A width of -1 equals the platform's MATCH_PARENT, so the cancelable dialog spans the
        // screen under the no-title fullscreen theme.
        super(ctx, url, 2, new AbsDialog.Builder().cancelable(true)
                .width(-1)
                .layout(Res.layout("m4399_ope_support_fragment_html"))
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @Override protected void bindExtras() {
        super.bindExtras();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface public void onResult(int resultCode, String msg) {
        this.resultCode = resultCode;
        dismiss();
    }

    @JavascriptInterface public void result(int resultCode, String msg) {
        this.resultCode = resultCode;
    }
}
