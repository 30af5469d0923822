/*
 * Keeps the last used pay channel and the last seen set of WeChat channels in `SdkPreference`.
 * `syncChannel` compares the stored WeChat set with the current pay config and clears the
 * remembered channel when it is "54" and the set moved between "54" and "5455". It then stores the
 * current set for the next comparison.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Used to record latest channel user used to pay.
 */
public class PayChannelPrefs {
    private final static String latestChannelKey = "PayPref.KEY_LATEST_CHANNEL";
    private final static String wechatChannelKey = "PayPref.KEY_WECHAT_CHANNEL";

    public static String getLatestChannel(String def) {
        return SdkPreference.get(latestChannelKey, def);
    }

    /**
     * @param channelId Channel id to save.
     */
    public static void saveLatestChannel(String channelId) {
        PayManager.LOG.v("--- save channel: {0}", channelId);
        SdkPreference.set(latestChannelKey, channelId);
    }

    /**
     * Clears the remembered channel when the available WeChat channels
     * changed, then records the current WeChat channels:
     *
     * - h5 -> all
     * - all -> h5
     *
     * @param payConfig Current pay config.
     */
    public static void syncChannel(PayConfig payConfig) {
        String memoChannel = getLatestChannel("");
        String prevWechat = getWechatChannel();

        boolean hasWechatH5 = payConfig.findChannel("54") != null;
        boolean hasWechatMp = payConfig.findChannel("55") != null;

        PayManager.LOG.v("### memoChannel: {0} prevWechat: {1}, " +
                "hasWechatH5: {2}, hasWechatMp: {3}",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);

        // Example: remembered "54", stored "54", and both channels now present, so the remembered
        // channel is cleared.
        if ("54".equals(memoChannel) && "54".equals(prevWechat)
                && hasWechatH5 && hasWechatMp) {
            // h5 -> all
            saveLatestChannel("");
        }
        if ("54".equals(memoChannel) && "5455".equals(prevWechat)
                && hasWechatH5 && !hasWechatMp) {
            // all -> h5
            saveLatestChannel("");
        }

        // Written after the comparison, so the next sync compares against the set this call saw.
        saveWechatChannel(hasWechatH5, hasWechatMp);
        PayManager.LOG.v("*** currChannel: {0} currWechat: {1}",
                getLatestChannel(""), getWechatChannel());
    }

    private static String getWechatChannel() {
        return SdkPreference.get(wechatChannelKey, "");
    }

    private static void saveWechatChannel(boolean hasWechatH5, boolean hasWechatMp) {
        // Stays "" when neither channel is present.
        String wechatType = "";
        if (hasWechatH5 && hasWechatMp) {
            wechatType = "5455";
        } else if (hasWechatH5) {
            wechatType = "54";
        } else if (hasWechatMp) {
            wechatType = "55";
        }
        SdkPreference.set(wechatChannelKey, wechatType);
    }
}
