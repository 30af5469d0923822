/*
 * Builds the ranks to show from the session's sorted channels, merging adjacent channels of equal
 * rank and moving ranks beyond the display count, or unsupported ones, to overflow.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

class ChannelRankList {
    private final List<ChannelRank> ranks = new ArrayList<>();
    // 超出展示数量或不可用的渠道等级
    final List<ChannelRank> overflow = new ArrayList<>();

    ChannelRankList(String fid) {
        PayConfig session = PayManager.getInstance().getSession();
        // 按等级要展示的数量
        int total = session.getTotalCount();
        List<Channel> channels = session.sortChannels();

        ChannelRank current = null;
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            // 同一等级合并显示
            if (current != null && channel.rank == current.rank) {
                current.mergeFrom(channel);
            } else {
                current = new ChannelRank(channel, fid);
                // The show-or-overflow choice is made once, from a rank's first channel; channels
                // merged later do not move it. Example: with total 2 and ranks 1,1,2,3, both
                // rank-1 channels merge and are shown, rank 2 is shown, and rank 3 overflows.
                if (ranks.size() < total && current.isSupported()) {
                    // 最多只显示 total 个渠道等级以内且能用的渠道
                    ranks.add(current);
                } else {
                    overflow.add(current);
                }
            }
        }
    }

    /**
     * @param withoutFiltered true:包含被过滤了的渠道
     * @return 支持且展示的支付渠道
     */
    List<ChannelRank> getRanks(boolean withoutFiltered) {
        if (withoutFiltered) {
            // Overflow is appended to ranks itself, so the combined list persists for later calls.
            ranks.addAll(overflow);
        }
        return ranks;
    }
}
