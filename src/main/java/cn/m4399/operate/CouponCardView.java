/*
 * Fills the pay screens' cards from models. attach builds the VIP card from the status tracker's
 * current PayStatusModel and hands it to bindDetail, while bindCoupon fills a coupon card from a
 * Coupon. All text goes through setText, which skips views the layout lacks and hides any view
 * whose text ends up empty, so blank fields simply disappear.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.recharge.status.PayStatusModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

/**
 * Binds the VIP card (layout m4399_ope_pay_vip_card) and the coupon card of the pay screens.
 */
public class CouponCardView {

    /**
     * Adds the VIP card of the loaded pay follow-up to the card container of the view; the
     * container is hidden when there is no VIP info.
     */
    public void attach(ViewGroup view) {
        // Layouts without the container get no card and no error.
        ViewGroup container = view.findViewById(Res.id("m4399_ope_pay_vip_card_container"));
        if (container == null) {
            return;
        }
        PayStatusModel model = PayManager.getInstance().getStatusTracker().getStatus();
        if (model == null || TextUtils.isEmpty(model.vipInfo.title)) {
            container.setVisibility(View.GONE);
            return;
        }
        View card = AlContext.inflate(Res.layout("m4399_ope_pay_vip_card"));
        // Clearing first keeps a repeated attach from stacking cards; each call inflates a fresh
        // one.
        container.removeAllViews();
        container.addView(card);
        container.setVisibility(View.VISIBLE);
        bindDetail((ViewGroup) card, model.vipInfo, true);
    }

    /**
     * @param showScore whether the score progress towards the next level is shown
     */
    public void bindDetail(ViewGroup card, PayStatusModel.VipInfo detail, boolean showScore) {
        setHtml(card, "m4399_ope_pay_vip_card_title", detail.title);
        setHtml(card, "m4399_ope_pay_vip_card_content", detail.content);
        setHtml(card, "m4399_ope_pay_vip_card_text", detail.text);

        ProgressBar progress = card.findViewById(Res.id("m4399_ope_pay_vip_card_progress"));
        if (progress != null) {
            // With nextScore 0 there is no next level to measure against, so the bar hides.
            boolean visible = showScore && detail.nextScore > 0;
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                progress.setMax(detail.nextScore);
                // Clamped so an overshooting score just fills the bar: score 1500 against
                // nextScore 1000 shows 1000 of 1000.
                progress.setProgress(Math.min(detail.score, detail.nextScore));
            }
        }
    }

    public void bindCoupon(ViewGroup card, Coupon coupon) {
        setText(card, "m4399_ope_pay_success_coupon_tv_money", String.valueOf(coupon.quota));
        // minRecharge 0 shows the no-threshold text; otherwise, say with 50, the condition string
        // is formatted with 50.
        setText(card, "m4399_ope_pay_success_coupon_tv_min_recharge", coupon.minRecharge == 0
                ? Res.getString(Res.string("m4399_ope_pay_retain_coupon_no_threshold"))
                : Res.getString(Res.string("m4399_ope_message_pay_success_condition"), coupon.minRecharge));
        setHtml(card, "m4399_ope_pay_success_coupon_tv_name", coupon.name);
        // An empty expire time gives empty text, which hides the period view.
        setText(card, "m4399_ope_pay_success_coupon_tv_period", TextUtils.isEmpty(coupon.expireTime) ? ""
                : Res.getString(Res.string("m4399_ope_message_coupon_period"), coupon.expireTime));
    }

    private void setHtml(ViewGroup card, String id, String html) {
        // Empty or null HTML becomes plain empty text, so setText hides the view instead of
        // parsing nothing.
        setText(card, id, TextUtils.isEmpty(html) ? "" : Html.fromHtml(html));
    }

    private void setText(ViewGroup card, String id, CharSequence text) {
        TextView view = card.findViewById(Res.id(id));
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
