package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of a pay channel's content view in ChannelFragment, with the order and the coupons
 * of the current recharge.
 */
public abstract class BaseCouponPresenter {

    /**
     * Binds the content view.
     *
     * @param channelExpanded whether the whole channel list is shown
     * @param manualSelected  whether the user picked the coupon himself
     * @param listener        told when another channel is chosen
     * @param callback        told the coupon chosen, and whether it was chosen automatically
     */
    public abstract void init(AbsActivity activity, View view, boolean channelExpanded,
                              boolean manualSelected, StateChangedListener listener, Callback callback);

    /**
     * Read from PayManager on each call, so the presenter always sees the order held there now,
     * not one captured at init.
     */
    public OrderModel getOrder() {
        return PayManager.getInstance().getPayOrder();
    }

    protected Navigation setupActionBar(final AbsActivity activity, View view) {
        return new Navigation(view).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * A layout without the commodity label is left as it is. The label shows the order's formatted
     * price.
     */
    protected void bindBaseView(View view) {
        TextView commodity = view.findViewById(Res.id("m4399_ope_pay_order_commodity"));
        if (commodity != null) {
            commodity.setText(getOrder().getPrice().format());
        }
    }

    /**
     * A missing id is ignored, so layouts that lack the view can share this presenter.
     */
    protected final void setOnClick(View view, int id, View.OnClickListener listener) {
        View v = view.findViewById(id);
        if (v != null) {
            v.setClickable(true);
            v.setOnClickListener(listener);
        }
    }

    protected final ChannelStore getCouponData() {
        return PayManager.getInstance().getChannelStore();
    }

    /**
     * The usable coupons that fit the order on its current channel.
     */
    protected final List<Coupon> getAvailableCoupons() {
        // Returns a new list on each call, empty when nothing fits, so callers may change it.
        OrderModel order = getOrder();
        List<Coupon> coupons = new ArrayList<>();
        // Each coupon is checked against the order's current channel, so choosing another channel
        // changes the result.
        for (Coupon coupon : PayManager.getInstance().getChannels()) {
            if (order.canUseCoupon(order.getChannelId(), coupon)) {
                coupons.add(coupon);
            }
        }
        return coupons;
    }
}
