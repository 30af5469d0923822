package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Checks on the pay channel ids (pay types such as "77" or "222") that the pay config keys by.
 */
public class StringUtil {
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * A channel id is made of digits only.
     */
    public static boolean isValid(String channelId) {
        // The empty check is needed because TextUtils.isDigitsOnly accepts "", having no
        // characters to reject.
        return !TextUtils.isEmpty(channelId) && TextUtils.isDigitsOnly(channelId);
    }

    /**
     * Whether the channel of this id takes no coupon; an unknown channel takes them.
     */
    public static boolean isCouponExcluded(String channelId) {
        PayConfig config = PayManager.getInstance().getSession();
        // With no pay session or an empty id no lookup is made, so the channel counts as unknown
        // and takes coupons.
        Channel channel = null == config || isEmpty(channelId) ? null : config.findChannel(channelId);
        return null != channel && channel.isCouponExcluded();
    }

    /**
     * Whether a payment through this channel is known only later, so its result page refreshes:
     * the card channels.
     */
    public static boolean needsRefresh(String channelId) {
        // A null id matches neither, so it gets no refresh.
        return "222".equals(channelId) || "160".equals(channelId);
    }
}
