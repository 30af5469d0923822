/*
 * Fills the second retain dialog. With a coupon, it sets the title from the coupon quota and shows
 * a coupon card. Otherwise it hands the content to PayRetainDialogs.fillRetainContent and reveals
 * a know link that opens the third dialog through KnowClickListener. Both paths report an event:
 * 136 with a coupon, 135 without.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class RetainDialog extends ActionDialog {

    final PayRetainDialogs outer;
    final boolean hasCoupon;
    final OrderModel order;
    final RechargeInfo.VipInfo retain;
    final Activity activity;

    /**
     * The first activity goes to the base dialog and the second is kept for the know link;
     * showRetain passes the same activity for both.
     */
    RetainDialog(PayRetainDialogs outers, Activity activity, AbsDialog.Builder builder, boolean hasCoupon, OrderModel order, RechargeInfo.VipInfo retain, Activity activity1) {
        super(activity, builder);
        this.outer = outers;
        this.hasCoupon = hasCoupon;
        this.order = order;
        this.retain = retain;
        this.activity = activity1;
    }


    @Override
    protected void bindExtras() {
        LinearLayout root = (LinearLayout) findViewById(Res.id("m4399_ope_pay_retain_content_ll"));
        if (hasCoupon) {
            Coupon coupon = order.getCoupon();
            // The builder's title is replaced by an HTML-formatted string with the coupon quota
            // filled in.
            setText2(Res.id("m4399_id_tv_dialog_title"),
                    AlText.htmlFormat(
                            Res.string("m4399_ope_pay_retain_coupon_title"),
                            coupon.quota));

            View layout = AlContext.inflate(Res.layout("m4399_ope_pay_retain_coupon_content"));
            root.addView(layout);
            new CouponCardView().bindCoupon((ViewGroup) layout, coupon);
        } else {
            outer.fillRetainContent(root, retain);

            // The know link and its arrow are shown only on the path without a coupon, and the
            // link text comes from retain.linkName.
            setVisibleOrInvisible(Res.id("m4399_ope_pay_retain_know"), true);
            setVisibleOrInvisible(Res.id("m4399_ope_pay_retain_know_arrow"), true);
            setText2(Res.id("m4399_ope_pay_retain_know"), retain.linkName);
            setOnClick(Res.id("m4399_ope_pay_retain_know"), new KnowClickListener(this));
        }

        ClickEventReporter.reportEvent(hasCoupon ? 136 : 135);
    }
}
