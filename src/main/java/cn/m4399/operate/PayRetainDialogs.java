/*
 * Builds the chain of pay-retain dialogs. showRetain reads the retain config and the current
 * order, then opens a RetainDialog whose two buttons dismiss it and finish the listener with OK or
 * BAD. For content without a coupon, RetainDialog calls back into fillRetainContent, and its know
 * link leads to showViceDialog, a fullscreen web dialog. DialogWebChromeClient passes that
 * dialog's page-load progress to its placeholder view.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.CouponBaseDialog;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class PayRetainDialogs {

    /**
     * 二弹挽留内容：有详情卡片时展示卡片，否则展示文字内容
     */
    void fillRetainContent(LinearLayout root, RechargeInfo.VipInfo retain) {
        // With no detail card, inflates the text layout and pulls it up by 4dp with a negative top
        // margin; otherwise binds the detail card into the card layout.
        if (retain.interruptDetail == null) {
            View layout = AlContext.inflate(Res.layout("m4399_ope_pay_retain_dialog_content"));
            root.addView(layout);
            // 内容整体上移一点
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) layout.getLayoutParams();
            // -4dp is converted to pixels; only the top margin changes, and left, right and bottom
            // keep their current values.
            int adjust = Res.dip2px(-4.0F);
            // addView has already given the view LinearLayout params, so the cast and the margin
            // change must come after it.
            params.setMargins(params.leftMargin,
                    adjust,
                    params.rightMargin,
                    params.bottomMargin);

            ((TextView) layout.findViewById(Res.id("m4399_ope_pay_retain_content"))).setText(
                    retain.interruptContent);
        } else {
            View layout = AlContext.inflate(Res.layout("m4399_ope_pay_vip_card"));
            root.addView(layout);
            new CouponCardView().bindDetail((ViewGroup) layout, retain.interruptDetail, false);
        }
    }

    /**
     * 三弹
     */
    void showViceDialog(final Activity activity, String url) {
        // A null or empty url opens no third dialog, and the caller gets no signal.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        new CouponBaseDialog(activity,
                url,
                2,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))) {

            @Override
            protected void bindExtras() {
                // Keeps the base dialog's bindings, then adds fullscreen mode, the JS bridge, the
                // chrome client and the progress styling.
                super.bindExtras();

                setFullscreen(true);
                // Page scripts reach UserCenterJsInterface under the name opeNativeApi; its
                // listener ignores the result.
                webView.addJsInterface(
                        new UserCenterJsInterface(
                                getOwnerActivity(),
                                webView,
                                this,
                                "",
                                new AlListener<Void>() {
                                    @Override
                                    public void onFinished(AlResult<Void> result) {
                                    }
                                }),
                        "opeNativeApi");
                // Replaces the chrome client so that load progress drives the dialog's
                // placeholder.
                webView.setWebChromeClient(new DialogWebChromeClient(this, webView));
                // Styles the circular progress image with the c6c6c6 color resource.
                CircleProgressController.apply((ImageView) findViewById(Res.id("m4399_ope_id_iv_cpb")),
                        Res.getColor(Res.color("m4399_ope_color_c6c6c6")),
                        1);
            }
        }.show();
    }

    public void showRetain(final Activity activity, final AlListener<Void> listener) {
        // getOrderInfo supplies the retain config; when it is null or noInterrupt is set, no
        // dialog opens and the listener gets OK at once.
        RechargeInfo.VipInfo retain = PayManager.getInstance().getPayConfig().getOrderInfo();
        if (retain == null || retain.noInterrupt) {
            listener.onFinished(AlResult.OK);
            return;
        }

        // 是否有优惠券
        final OrderModel order = PayManager.getInstance().getPayOrder();
        // hasCoupon is read once, so the button handlers and RetainDialog use the same event codes
        // and layout.
        final boolean hasCoupon = order.hasCoupon();

        // Title, width and both buttons come from the retain config; RetainDialog then fills the
        // content and may replace the title.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(retain.interruptTitle)
                .width(Res.dimen("m4399_dialog_width_304"))
                .negativeButton(retain.firstButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // First button: dismiss, finish with OK, and report event 137 with a
                        // coupon or 112 without.
                        dialog.dismiss();
                        listener.onFinished(AlResult.OK);

                        ClickEventReporter.reportEvent(hasCoupon ? 137 : 112);
                    }
                })
                .positiveButton(retain.secondButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Second button: dismiss, finish with BAD, and report event 138 with a
                        // coupon or 113 without.
                        listener.onFinished(AlResult.BAD);

                        ClickEventReporter.reportEvent(hasCoupon ? 138 : 113);
                    }
                })
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .layout(Res.layout("m4399_ope_pay_retain_dialog"));

        // 二弹挽留
        new RetainDialog(this, activity, builder, hasCoupon, order, retain, activity).show();
    }

    /**
     * Chrome client that sends a web view's load progress to DialogLayoutHelper for the dialog
     * that owns it.
     */
    private static class DialogWebChromeClient extends AlWebView.BaseWebChromeClient {

        private final Dialog dialog;

        public DialogWebChromeClient(Dialog dialog, AlWebView uiWebView) {
            super(uiWebView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress goes only to the placeholder helper; the base method is not called.
            DialogLayoutHelper.updatePlaceholderVisibility(dialog, newProgress);
        }
    }
}
