/*
 * Shows the coupon list page in a vice dialog and keeps the page in step with the session's coupon
 * state. bindExtras exposes a user-center bridge as opeNativeApi and reports load progress through
 * a chrome client that updates the placeholder. It also styles the circular progress view. Each
 * window focus change pushes the current coupon status to the page.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CouponListDialog extends CouponBaseDialog {
    private final String userId;

    public CouponListDialog(Activity ctx,
                            String resource, boolean fullscreen, String id, boolean translucent) {
        // Load method 2 is passed to HtmlDialog, and the translucent theme is used when requested.
        super(ctx, resource, 2,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(translucent
                                ? Res.style("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                                : Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        this.userId = id;
        setFullscreen(fullscreen);
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(),
                        webView, this, userId, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {

                    }
                }),
                "opeNativeApi");
        webView.setWebChromeClient(new ProgressChromeClient(this, webView));

        ImageView progress = (ImageView) findViewById(Res.id("m4399_ope_id_iv_cpb"));
        CircleProgressController.apply(progress,
                Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Strips the current user's uid prefix from the text form of the coupons. For example,
        // with uid 123, "[123-a, 123-b]" becomes "[a, b]". This runs both when the window gains
        // focus and when it loses focus.
        String status = ProviderHub.getInstance().getSession().getCoupons().toString();
        status = status.replaceAll(ProviderHub.getInstance().getUserModel().uid + "-", "");

        if (null != webView) {
            webView.invokeJsMethod("opeApi.couponRenderStatus", status);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    private static class ProgressChromeClient extends AlWebView.BaseWebChromeClient {
        private final Dialog progressDialog;

        public ProgressChromeClient(Dialog view, AlWebView webView) {
            super(webView);
            this.progressDialog = view;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress goes only to the placeholder update; the base client's own progress
            // handling is not called.
            DialogLayoutHelper.updatePlaceholderVisibility(progressDialog, newProgress);
        }
    }
}
