/*
 * Reads one chart's ranked entries from a server answer into ChartItem objects. The answer counts
 * as successful only when its code is 200, and parse then fills the list.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ranked entries of one chart, in the order the server sends them.
 */
class RankingItemsResult implements ResponseModel {
    /**
     * Each parse call appends and nothing clears it, so a reused instance collects entries from
     * every parsed answer.
     */
    final List<ChartItem> items = new ArrayList<>();

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(200, "code").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        JSONArray list = data.optJSONArray("list");
        // A missing or non-array "list" leaves the list empty, and entries that are not objects
        // are skipped without breaking the order of the rest.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                items.add(new ChartItem(item));
            }
        }
    }
}
