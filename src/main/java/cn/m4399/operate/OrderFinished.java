/*
 * Extends Order with the details of a completed payment: payer, server, coupon, currency name and
 * rate, and the amount actually payable. conclude combines these fields with the inherited money,
 * commodity and supportExcess values into a commodity description and the currency amount to
 * credit.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Pair;

/**
 * 已完成的订单，包含优惠券及订单自身的信息。
 */
public class OrderFinished extends Order {

    protected String userId;
    protected String userName;
    protected String serverId;
    protected String couponName;
    protected String cyName;
    protected String payId;
    /**
     * Compared with the inherited money in conclude; any part above money is the overflow.
     */
    protected int payable;
    protected int couponAmount;
    protected int cyRate;
    /**
     * A coupon counts in conclude only when this is true and supportExcess is on.
     */
    protected boolean card;

    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    /**
     * Conclude the fields of the finished order into a result.
     *
     * @return the first: the commodity, the second: the currency amount.
     */
    public Pair<String, Integer> conclude() {
        // Example: with supportExcess on, money 10, payable 15, cyRate 10, a card coupon of 5 and
        // a commodity, overflow is 5 and amount is 5*10 + 5*10 = 100; without a commodity it is
        // 15*10 + 5*10 = 200.
        int amount = 0;
        String desc = "";

        boolean usePayable = supportExcess;
        boolean useCoupon = hasCoupon();
        boolean validCoupon = usePayable && card;

        if (usePayable) {
            // Clamped at zero, so a payable below money adds nothing for the overflow.
            int overflow = Math.max(payable - money, 0);

            if (hasCommodity()) {
                desc = commodity;
                if (useCoupon && validCoupon) {
                    amount = overflow * cyRate + couponAmount * cyRate;
                } else {
                    amount = overflow * cyRate;
                }
            } else {
                if (useCoupon && validCoupon) {
                    amount = payable * cyRate + couponAmount * cyRate;
                } else {
                    amount = payable * cyRate;
                }
            }
        } else {
            // Without supportExcess, a commodity order returns its name with amount 0, while an
            // order without a commodity returns money times cyRate and an empty description.
            if (hasCommodity()) {
                desc = commodity;
            } else {
                amount = money * cyRate;
            }
        }
        return new Pair<>(desc, amount);
    }

    public int couponAmount() {
        return couponAmount;
    }

    public String couponName() {
        return couponName;
    }

    public String cyName() {
        return cyName;
    }

    public int cyRate() {
        return cyRate;
    }

    public boolean hasCoupon() {
        // True only for a non-empty coupon name; the coupon amount is not checked.
        return !TextUtils.isEmpty(couponName);
    }

    public String payId() {
        return payId;
    }

    public int payable() {
        return payable;
    }

    public String serverId() {
        return serverId;
    }

    @Override
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + userId + '\'' +
                ", mUserName='" + userName + '\'' +
                ", mServerId='" + serverId + '\'' +
                ", mIsCard=" + card +
                ", mPayable=" + payable +
                ", mPayId='" + payId + '\'' +
                ", mCouponName='" + couponName + '\'' +
                ", mCouponAmount=" + couponAmount +
                ", mCyName='" + cyName + '\'' +
                ", mCyRate=" + cyRate +
                ", mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                ", mSupportExcess=" + supportExcess +
                "} ";
    }

    public String userId() {
        return userId;
    }

    public String userName() {
        return userName;
    }
}
