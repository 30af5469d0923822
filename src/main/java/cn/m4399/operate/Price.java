package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Text of what an order buys: the commodity or the currency amount, and an optional excess that
 * the channel charges above it, joined as "subject+excess".
 */
public class Price {
    private final String subject;
    private String excess;

    public Price(String subject) {
        this.subject = subject;
    }

    public Price withExcess(String excess) {
        this.excess = excess;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public String getLabel() {
        // A null or empty excess gives the subject alone. For example, "60" with excess "6" gives
        // "60+6".
        return TextUtils.isEmpty(excess) ? subject : subject + "+" + excess;
    }

    /**
     * Text for display.
     */
    public String format() {
        // Every "+" is spaced, including one inside the subject. For example, "60+6" becomes "60 +
        // 6".
        return getLabel().replace("+", " + ");
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
