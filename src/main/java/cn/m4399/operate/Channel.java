package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One pay channel of the pay config, keyed by its pay type id. The amounts it accepts are a
 * {@link NumberRange}, such as "1-50000" or "10,30,50" for a card channel.
 */
public class Channel {
    private static final String DEFAULT_MONEY = "1-50000";

    public final String id;
    public final String name;
    /**
     * Icon url.
     */
    public final String url;
    /**
     * Label text shown beside the channel, may be empty.
     */
    public final String tag;
    public final int rank;
    public final int order;
    /**
     * Channel under maintenance.
     */
    public final boolean inMtState;
    private final boolean couponExcluded;
    private final NumberRange amounts;

    public Channel(String id, JSONObject json) {
        this.id = id;
        name = json.optString("name");
        url = json.optString("icon");
        tag = json.optString("tag");
        rank = json.optInt("rank");
        order = json.optInt("order");
        // Only 1 marks maintenance; a missing field reads as 0.
        inMtState = json.optInt("maintain") == 1;
        // Coupons are accepted unless the config says otherwise.
        couponExcluded = json.optInt("coupon", 1) == 0;
        // A channel without money accepts 1 to 50000.
        amounts = NumberRange.parse(json.optString("money", DEFAULT_MONEY));
    }

    /**
     * True when a coupon cannot be used with this channel.
     */
    public boolean isCouponExcluded() {
        return couponExcluded;
    }

    public boolean supportsAmount(int money) {
        return amounts.matches(money);
    }

    /**
     * An order that allows excess only needs an amount of this channel at or above its money.
     */
    public boolean supportsOrder(int money, boolean supportExcess, boolean hasCommodity) {
        // Example: with amounts 10,30,50 and money 25, excess finds 30 and is supported; without
        // excess, 25 is not listed.
        return supportExcess ? amounts.ceilValue(money) != NumberRange.NONE : amounts.matches(money);
    }

    /**
     * The amount really charged: with excess allowed it is the smallest amount of this channel at
     * or above the total, otherwise the total itself.
     */
    public int resolveAmount(int total, boolean supportExcess, boolean hasCommodity) {
        if (supportExcess) {
            int amount = amounts.ceilValue(total);
            // With no amount at or above the total, the total is charged as is; supportsOrder with
            // excess is false then.
            return amount == NumberRange.NONE ? total : amount;
        }
        return total;
    }

    /**
     * The amounts a payment of this channel can carry in ascending order, offered as the card
     * values on the card page.
     */
    public List<Integer> getConfirmAction() {
        List<Integer> values = new ArrayList<>();
        // Steps to the smallest amount above the last one until NONE. With 10,30,50 this gives
        // [10, 30, 50]; with 1-50000 it gives 50000 entries.
        for (int v = amounts.ceilValue(0); v != NumberRange.NONE; v = amounts.ceilValue(v + 1)) {
            values.add(v);
        }
        return values;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", rank=" + rank +
                ", order=" + order +
                ", inMtState=" + inMtState +
                ", amounts=" + amounts +
                '}';
    }
}
