/*
 * Handles card payments in two stages. checkOrder validates the card serial and password from the
 * order's extras against per-channel length rules. doPay opens the payment page in a hidden
 * full-screen HTML dialog whose URL interceptors turn page redirects into a result. An error page
 * or a pay-info page ends with failure code 3, while a display page records its URL on the report
 * and waits for operator verification. Every ending goes through finishWith, which tells the
 * listener and then tears down the web view and the dialog.
 */
package cn.m4399.operate;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

class CardPayHandler extends OrderFlow {
    /**
     * 卡密支付校验规则。
     *
     * <b>详细</b><br>
     * [channel_id, serial length, cipher length]
     */
    private static final int[][] CARD_LENGTH_RULES = new int[][]{
            {160, 16, 16}, {161, 17, 18}, {162, 15, 19}, {163, 19, 18}, {222, 16, 16},
    };

    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        String cardCode = order.extra.get("kastr");
        String cardPwd = order.extra.get("kapwd");

        // Only null is rejected here; an empty string passes this check but then fails the length
        // rule of a listed channel.
        if (cardCode == null || cardPwd == null) {
            return new AlResult<>(3, false,
                    Res.string("m4399_ope_pay_impl_card_empty_input"));
        }

        for (int[] it : CARD_LENGTH_RULES)
            if (it[0] == Integer.parseInt(order.getChannelId())) {
                int checkCodeLength = it[1];
                int checkPasswordLength = it[2];

                Channel channel = order.getChannel();
                // The serial is checked before the password, so a card wrong in both reports only
                // the serial error; both messages show the two expected lengths, e.g. 17 and 18
                // for channel 161.
                if (checkCodeLength != cardCode.length()) {
                    String message = Res.getString(Res.string("m4399_ope_pay_impl_card_error_serial"),
                            channel.name, checkCodeLength, checkPasswordLength);
                    return new AlResult<>(3, false, message);
                }
                if (checkPasswordLength != cardPwd.length()) {
                    String message = Res.getString(Res.string("m4399_ope_pay_impl_card_error_cipher"),
                            channel.name, checkCodeLength, checkPasswordLength);
                    return new AlResult<>(3, false, message);
                }
            }

        return AlResult.OK;
    }

    @Override
    protected void doPay(final FragmentActivity context, JSONObject data, final AlListener<PayStatus> listener) {
        // The page address comes from the "url" field of the server data; optString yields an
        // empty string when that field is absent.
        final HtmlDialog dialog = new HtmlDialog(context, data.optString("url"), 2,
                new AbsDialog.Builder()
                        .theme(Res.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .layout(Res.layout("m4399_ope_support_fragment_html"))) {
            @Override
            protected UrlInterceptor[] urlInterceptors() {
                return new UrlInterceptor[]{new UrlInterceptor() {
                    @Override
                    public boolean intercept(WebView view, String url) {
                        // The explanation is read from the msg query parameter, e.g.
                        // "...error?msg=x" gives "x"; without one a generic card failure text is
                        // used.
                        String detail = Uri.parse(url).getQueryParameter("msg");
                        if (TextUtils.isEmpty(detail))
                            detail = Res.getString(Res.string("m4399_ope_pay_impl_card_failed_details_card"));
                        finishWith(new AlResult<Void>(3, false, detail));
                        return true;
                    }

                    @Override
                    public boolean test(String url) {
                        return url.contains("error");
                    }
                }, new UrlInterceptor() {
                    @Override
                    public boolean intercept(WebView view, String url) {
                        finishWith(new AlResult<Void>(3, false,
                                Res.string("m4399_ope_pay_impl_card_failed_details_card")));
                        return true;
                    }

                    @Override
                    public boolean test(String url) {
                        return url.contains("pay_info_display");
                    }
                }, new UrlInterceptor() {
                    @Override
                    public boolean intercept(WebView view, String url) {
                        // The display URL is stored on the report as the inquiry URL before the
                        // operator is verified, and the dialog closes with whatever result that
                        // verification yields.
                        getReport().setInquiryUrl(url);
                        verifyOperator(new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                finishWith(result);
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean test(String url) {
                        return url.contains("ac=display");
                    }
                }};
            }

            private void finishWith(AlResult<Void> result) {
                // The listener hears first, through toResult, and only then is the web view
                // destroyed and the dialog dismissed.
                listener.onFinished(toResult(result));

                webView.destruct();
                dismiss();
            }
        };

        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        // Alpha 0 makes the dialog window fully transparent, so the page loads without being
        // visible.
        wl.alpha = 0;
        dialog.getWindow().setAttributes(wl);
        dialog.show();
    }
}
