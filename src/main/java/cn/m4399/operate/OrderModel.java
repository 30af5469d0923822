/*
 * Wraps an order with its payment state: the chosen channel, the coupon, the pay id and assign,
 * which is the amount actually to be paid. create picks ExcessOrderModel when the order supports
 * excess and PlainOrderModel otherwise. The two subclasses differ in which channels accept the
 * order, when a coupon fits and how the price label is built. Channels and coupons are looked up
 * by id in PayManager on every call. Call setCurrency and setChannelId before getPrice, because
 * the price labels read currency and assign.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class OrderModel {
    protected int assign;
    protected Currency currency;
    public static final String KEY_ACCOUNT = "kastr";
    public static final String KEY_PASSWORD = "kapwd";
    /**
     * Channel-specific fields sent with the order; setChannelId clears them, so add them after the
     * channel is chosen.
     */
    public final Map<String, String> extra = new HashMap<>();

    public final Order origin;
    protected String channelId;
    private String couponId;
    private String payId;
    private String mark;
    private long createAt;
    public final OrderLimiter limiter;

    protected OrderModel(Order order) {
        origin = order;
        // The limiter is built once from the order's money and mark; refreshLimit later passes it
        // the coupon id and the recalculated amount.
        limiter = new OrderLimiter(order.money(), order.mark());
    }

    public static OrderModel create(Order order) {
        return order.supportExcess() ? new ExcessOrderModel(order) : new PlainOrderModel(order);
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    protected final Channel findChannel(String channelId) {
        return PayManager.getInstance().getSession().findChannel(channelId);
    }

    protected final Coupon findCoupon(String couponId) {
        return PayManager.getInstance().getChannelStore().findCoupon(couponId);
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setPayId(String payId) {
        this.payId = payId;
        // Setting a pay id also stamps createAt with the current time in milliseconds.
        createAt = System.currentTimeMillis();
    }

    public boolean isChannelAvailable(String channelId) {
        Channel channel = findChannel(channelId);
        return channel != null && isChannelValid(channel);
    }

    protected abstract Price buildPrice(Coupon couponOrNull);

    public Price getPrice() {
        Coupon coupon = findCoupon(couponId);
        // When the store resolves no coupon for the id, the default price is used; otherwise the
        // subclass builds the price with that coupon.
        return coupon == null ? buildDefaultPrice() : buildPrice(coupon);
    }

    public boolean hasCoupon() {
        // Both an id and a matching coupon in the store are needed; an id whose coupon is no
        // longer found counts as no coupon.
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public boolean isCouponUsable() {
        return isCouponFit(getCoupon());
    }

    /**
     * 根据当前设置情况检查是否适用优惠券
     *
     * @param coupon 优惠券
     * @return true/false
     */
    protected boolean isCouponFit(Coupon coupon) {
        if (coupon != null) {
            // Applicability is tested against the original order money, not the current assign.
            return coupon.isApplicableTo(origin.money());
        }
        return false;
    }

    public String getMark() {
        return mark;
    }

    public void refreshLimit() {
        limiter.update(couponId, calcAssign());
    }

    public Channel getChannel() {
        return findChannel(channelId);
    }

    public String getPayId() {
        return payId;
    }

    /**
     * 根据购买信息及优惠券信息，估算实际应支付金额
     *
     * @return 支付金额
     */
    public int calcAssign() {
        // Example with assign 100 and a coupon of quota 30 that is not usable: a channel that does
        // not exclude coupons gives 70, and an excluding channel or no channel gives 100. A usable
        // coupon gives 0, and no coupon gives 100.
        if (hasCoupon()) {
            if (isCouponUsable()) {
                // Be applied.
                return 0;
            } else {
                // Can't be applied fully; deduct the coupon quota unless the channel excludes it.
                Coupon coupon = getCoupon();
                return getChannel() == null || getChannel().isCouponExcluded() ? assign :
                        assign - coupon.quota;
            }
        } else {
            // Pay all.
            return assign;
        }
    }

    public int getStatus() {
        // The status comes from PayManager's shared result, so every order model reports the same
        // code.
        return PayManager.getInstance().getResult().code;
    }

    public int getAssign() {
        return assign;
    }

    public boolean passesLimit() {
        return limiter.passes(this);
    }

    public boolean keepsOrigin() {
        return limiter.keepsOrigin(this);
    }

    @Override
    public String toString() {
        return "OrderModel{" +
                "extra=" + extra +
                ", origin=" + origin +
                ", currency=" + currency +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + getStatus() +
                '}';
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getChannelId() {
        return channelId;
    }

    public Coupon getCoupon() {
        return PayManager.getInstance().getChannelStore().findCoupon(couponId);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        int total = origin.money();
        // 切换到新渠道时，重新计算实际支付金额
        if (StringUtil.isEmpty(channelId) || isCouponUsable()) {
            assign = total;
        } else {
            // An unknown channel id reaches findChannel and can make this call throw.
            assign = findChannel(channelId).resolveAmount(total, origin.supportExcess(), origin.hasCommodity());
        }
        // Extras are dropped on every switch, even when the same id is set again.
        extra.clear();
    }

    public String getCouponId() {
        return couponId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public abstract boolean isChannelValid(Channel channel);

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public abstract boolean canUseCoupon(String channelId, Coupon coupon);

    public OrderModel putExtra(String key, CharSequence value) {
        extra.put(key, String.valueOf(value));
        return this;
    }

    /**
     * 已选择优惠券是否满足最低充值金额限制
     *
     * @return true:满足
     */
    public boolean meetsMinimum(int topUp, Coupon myCoupon) {
        if (myCoupon == null) {
            return false;
        }
        // Example: a usable coupon with minRecharge 50 passes for topUp 60 and fails for 40; a
        // null coupon always fails.
        return myCoupon.isUsable() && topUp >= myCoupon.minRecharge;
    }

    protected abstract Price buildDefaultPrice();

    private static class PlainOrderModel extends OrderModel {
        protected PlainOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isChannelValid(Channel channel) {
            return !channel.inMtState && channel.supportsAmount(origin.money());
        }

        @Override
        public Price buildDefaultPrice() {
            if (origin.hasCommodity()) {
                return new Price(origin.commodity());
            } else {
                // The label is assign times the currency rate, followed by the currency name.
                return new Price(assign * currency.rate + currency.name);
            }
        }

        @Override
        public boolean canUseCoupon(String channelId, Coupon coupon) {
            Channel channel = findChannel(channelId);
            if (channel == null || channel.inMtState) {
                return false;
            }
            // The channel must accept the amount left after the quota: with money 100 and quota 30
            // it checks 70.
            return meetsMinimum(origin.money(), coupon) && !channel.isCouponExcluded()
                    && channel.supportsAmount(origin.money() - coupon.quota);
        }

        @Override
        public Price buildPrice(Coupon couponOrNull) {
            // The coupon is ignored, so the plain price is the same with or without it.
            return buildDefaultPrice();
        }
    }

    private static class ExcessOrderModel extends OrderModel {
        protected ExcessOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isChannelValid(Channel channel) {
            return !channel.inMtState && channel.supportsOrder(origin.money(), origin.supportExcess(),
                    origin.hasCommodity());
        }

        @Override
        public Price buildDefaultPrice() {
            if (origin.hasCommodity()) {
                String commodity = origin.commodity();
                // Example: order money 60 and assign 100 give an excess of 40, shown as 40 times
                // the rate plus the currency name beside the commodity; an assign at or below the
                // money shows the commodity alone.
                int excess = assign - origin.money();
                return excess > 0 ? new Price(commodity).withExcess(excess * currency.rate + currency.name) :
                        new Price(commodity);
            } else {
                return new Price(assign * currency.rate + currency.name);
            }
        }

        @Override
        public boolean canUseCoupon(String channelId, Coupon coupon) {
            Channel channel = findChannel(channelId);
            // Unlike the plain model, a channel that excludes coupons is refused before the
            // minimum is checked.
            if (channel == null || channel.inMtState || channel.isCouponExcluded()) {
                return false;
            }
            int total = origin.money();
            boolean excessCoupon = origin.supportExcess();
            boolean providedCommodity = origin.hasCommodity();
            return meetsMinimum(total, coupon) && channel.supportsOrder(total - coupon.quota, excessCoupon,
                    providedCommodity);
        }

        @Override
        public Price buildPrice(Coupon coupon) {
            if (origin.hasCommodity()) {
                return new Price(origin.commodity());
            } else {
                // This price uses the original money, not assign.
                return new Price(origin.money() * currency.rate + currency.name);
            }
        }
    }
}
