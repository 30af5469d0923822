package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Guards an order against changes while it is paid: the game's order must keep the money and mark
 * it was started with, and the coupon and amount must stay those recorded by {@link #update}
 * until the server has answered.
 */
public class OrderLimiter {
    private final int money;
    private final String mark;
    /**
     * Null and 0 until update is called, so passes then accepts only an order with no coupon id
     * and an assign of 0.
     */
    private String couponId;
    private int assign;

    public OrderLimiter(int money, String mark) {
        this.money = money;
        this.mark = mark;
    }

    public void update(String couponId, int assign) {
        this.couponId = couponId;
        this.assign = assign;
    }

    /**
     * True while the coupon and amount of the order are those recorded by the last update.
     */
    public boolean passes(OrderModel order) {
        // TextUtils.equals treats two nulls as equal, so "no coupon" matches "no coupon".
        return TextUtils.equals(couponId, order.getCouponId()) && assign == order.calcAssign();
    }

    /**
     * True while the game's order still has the money and mark the recharge was started with.
     */
    public boolean keepsOrigin(OrderModel order) {
        // Compares the game's origin order, not the coupon or assign, so it does not depend on
        // update.
        return money == order.origin.money() && TextUtils.equals(mark, order.origin.mark());
    }
}
