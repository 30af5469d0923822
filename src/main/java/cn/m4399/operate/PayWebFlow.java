/*
 * Pays through a web page. doPay opens a full-screen dialog at the pack's "url", titled with the
 * order channel's name. A page URL containing "pay_info_display" ends the payment with code 3. One
 * containing "ac=display" runs verifyOperator and ends with its result. Both then destroy the web
 * view and close. Closing or pressing back asks for confirmation first; confirming ends with code
 * 1. Each of these endings goes through onFinished, which PayWebCallback routes to the caller.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

class PayWebFlow extends OrderFlow {

    @Override
    protected void doPay(final FragmentActivity activity, final JSONObject pack, final AlListener<PayStatus> callback) {
        final String title = getOrder().getChannel().name;
        final String url = pack.optString("url");

        new PayWebCallback(this, activity, title, url, callback).show();
    }


    /**
     * Non-static, so each dialog holds a reference to its PayWebFlow. Subclasses supply
     * onFinished.
     */
    abstract class PayWebDialog extends HtmlFullScreenDialog {

        public PayWebDialog(final Activity context, final String title, final String url) {
            super(context, url, new AbsDialog.Builder().title(title));
        }

        private void showRetainDialog() {
            // The negative slot carries the confirm label and cancels the payment. The positive
            // slot carries the cancel label and only closes this prompt, returning to the page.
            new ConfirmDialog(getOwnerActivity(), 
                    new AbsDialog.Builder().title(Res.string("m4399_ope_pay_impl_web_retain_title"))
                    .negativeButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Order matters: the prompt closes, the cancel result is reported, then the
                    // pay dialog itself is dismissed.
                    dialogInterface.dismiss();

                    onFinished(new AlResult<Void>(1, false,
                            Res.string("m4399_ope_pay_status_cancelled_details")));
                    PayWebDialog.this.dismiss();
                }
            }).positiveButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).cancelable(true), Res.string("m4399_ope_pay_impl_web_retain_message")).show();
        }

        @Override
        protected UrlInterceptor[] urlInterceptors() {
            // Status 2 is reported as a side effect of building the interceptor list.
            reportStatus(2);

            // Both interceptors match a plain substring anywhere in the URL, query included; the
            // failure check is listed first.
            return new UrlInterceptor[]{
                    // 支付失败
                    new UrlInterceptor() {
                        @Override
                        public boolean intercept(WebView view, String url) {
                            // The failure is reported before the web view is destroyed and the
                            // dialog dismissed.
                            onFinished(new AlResult<Void>(3, false,
                                    Res.string("m4399_ope_pay_impl_web_pay_failed")));
                            PayWebDialog.this.webView.destruct();
                            PayWebDialog.this.dismiss();
                            return true;
                        }

                        @Override
                        public boolean test(String url) {
                            return url.contains("pay_info_display");
                        }
                    },
                    // 支付完成
                    new UrlInterceptor() {
                        @Override
                        public boolean intercept(WebView webView, String url) {
                            // The dialog stays open until verifyOperator calls back, and teardown
                            // happens inside that callback. The qualified
                            // PayWebDialog.this.onFinished is needed because an unqualified call
                            // would recurse into this listener's own onFinished.
                            verifyOperator(new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    PayWebDialog.this.onFinished(result);
                                    PayWebDialog.this.webView.destruct();
                                    PayWebDialog.this.dismiss();
                                }
                            });

                            return true;
                        }

                        @Override
                        public boolean test(String url) {
                            return url.contains("ac=display");
                        }
                    }
            };
        }

        @Override
        protected void closeDialog() {
            // 关闭支付窗口
            showRetainDialog();
        }

        @Override
        public void onBackPressed() {
            // 点击了屏幕|虚拟键上的返回键
            showRetainDialog();
        }

        abstract void onFinished(AlResult<Void> result);
    }
}
