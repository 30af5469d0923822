package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Pay config of the game: read from the pay section of the shared config, then completed with
 * the channels of the payconfig endpoint through {@link #applyChannelData}.
 */
public class PayConfig implements ResponseModel {
    /**
     * Fields start null or false until parse runs.
     */
    public String gameUnion;
    /**
     * Salt of the precheck sign.
     */
    public String signKey;
    /**
     * Order api used in bz test mode.
     */
    public String departmentApi;
    /**
     * Page of the coupon selector.
     */
    public String couponUrl;
    public Currency currency;
    /**
     * bz test mode, in which whitelisted users recharge virtually.
     */
    public boolean bzTestSwitched;
    private final List<Channel> channels = new ArrayList<>();
    /**
     * 0 until applyChannelData runs.
     */
    private int totalCount;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // A response counts only with code 200 and a non-empty result.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optString gives "" for missing keys, so these fields are never null after parse.
        gameUnion = json.optString("game_union");
        signKey = json.optString("sign_key");
        departmentApi = json.optString("department_api");
        couponUrl = json.optString("coupon_url");
        currency = new Currency(json);
        // Only exactly 1 turns test mode on; a missing key reads as 0.
        bzTestSwitched = json.optInt("bz_test") == 1;
    }

    void applyChannelData(PayConfigParser parser) {
        // Replaces the channel list, so repeated calls do not accumulate channels.
        channels.clear();
        channels.addAll(parser.payItems);
        totalCount = parser.permNum;
    }

    /**
     * Channels by rank; channels of the same rank keep their config order.
     */
    public List<Channel> sortChannels() {
        // Sorts a copy; the stored list keeps its config order for findChannel.
        List<Channel> sorted = new ArrayList<>(channels);
        Collections.sort(sorted, new Comparator<Channel>() {
            @Override
            public int compare(Channel o1, Channel o2) {
                return o1.rank - o2.rank;
            }
        });
        return sorted;
    }

    public Channel findChannel(String channelId) {
        for (Channel channel : channels) {
            if (channel.id.equals(channelId)) {
                return channel;
            }
        }
        // Null when no channel has the id; callers must handle it.
        return null;
    }

    /**
     * Number of channel ranks shown before the list is expanded.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public boolean hasNoChannels() {
        return channels.isEmpty();
    }

    @Override
    public String toString() {
        return "PayConfig{" +
                "gameUnion='" + gameUnion + '\'' +
                ", departmentApi='" + departmentApi + '\'' +
                ", couponUrl='" + couponUrl + '\'' +
                ", currency=" + currency +
                ", bzTestSwitched=" + bzTestSwitched +
                ", channels=" + channels +
                '}';
    }
}
