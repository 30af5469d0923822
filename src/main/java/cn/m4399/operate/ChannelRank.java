/*
 * Groups payment channels that share one rank into a single entry. The constructor copies the
 * display fields from the first channel, and mergeFrom adds later channels of the same rank as
 * leaves. hasLeaf and isSupported then query all leaves, and support is decided by PayManager's
 * current pay order.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

class ChannelRank implements Comparable<ChannelRank> {
    // 此等级下包含的渠道
    private final Set<String> leaves = new HashSet<>();
    // 创建此等级的首个渠道
    private final String channelId;
    public final String name;
    public final String url;
    // 渠道等级
    public final int rank;
    public final String tag;
    boolean inMtState;
    final boolean defaultOne;

    public ChannelRank(Channel channel, String firstId) {
        channelId = channel.id;
        leaves.add(channelId);
        name = channel.name;
        url = channel.url;
        rank = channel.rank;
        tag = channel.tag;
        inMtState = channel.inMtState;
        // Only the channel that created this rank is compared with firstId, so a merged channel
        // that matches it does not make the rank the default.
        defaultOne = channelId.equals(firstId);
    }

    public void mergeFrom(Channel channel) {
        leaves.add(channel.id);
        // The AND keeps the rank in maintenance only while every merged channel is; one channel
        // not in maintenance clears the flag for good.
        inMtState &= channel.inMtState;
    }

    public boolean hasLeaf(String leafChannel) {
        return leaves.contains(leafChannel);
    }

    public boolean isSupported() {
        for (String channelId : leaves) {
            if (isLeafSupported(channelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + channelId + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }

    public boolean isInMtState() {
        return inMtState;
    }

    private boolean isLeafSupported(String leafChannel) {
        // With no pay order yet, every leaf counts as unsupported, so isSupported returns false.
        if (PayManager.getInstance().getPayOrder() != null) {
            return PayManager.getInstance().getPayOrder().isChannelAvailable(leafChannel);
        }
        return false;
    }

    public String firstLeaf() {
        // leaves is a HashSet, so this returns an arbitrary leaf, not necessarily the creating
        // channel; the set is never empty because the constructor adds one.
        return leaves.iterator().next();
    }

    @Override
    public int compareTo(ChannelRank rep) {
        return this.rank - rep.rank;
    }
}
