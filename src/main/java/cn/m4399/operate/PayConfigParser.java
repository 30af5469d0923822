/*
 * Parses the pay_config object into a list of Channel entries, one for each key that StringUtil
 * accepts and whose value is an object, sorted ascending by each channel's order. It also reads
 * perm_num, which defaults to 3 when absent. isSuccess needs HTTP code 200 and a pay_config object
 * in the result.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayConfigParser implements ResponseModel {
    private static final int DEFAULT_PERM_NUM = 3;
    final List<Channel> payItems = new ArrayList<>();
    int permNum;


    @Override
    public boolean isSuccess(int code, JSONObject result) {
        if (code == 200 && result.optJSONObject("pay_config") != null) {
            return true;
        }
        return false;
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject config = json.optJSONObject("pay_config");
        if (config != null) {
            Iterator<String> tags = config.keys();
            while (tags.hasNext()) {
                String tag = tags.next();
                JSONObject payItem = config.optJSONObject(tag);
                if (StringUtil.isValid(tag) && payItem != null) {
                    payItems.add(new Channel(tag, payItem));
                }
            }

            Collections.sort(payItems, new Comparator<Channel>() {
                @Override
                public int compare(Channel o1, Channel o2) {
                    // Orders by subtraction, so a channel with order 1 sorts before one with order
                    // 5 because 1 - 5 is negative. Collections.sort is stable, so channels with
                    // equal orders keep the key iteration order.
                    return o1.order - o2.order;
                }
            });
        }

        permNum = json.optInt("perm_num", DEFAULT_PERM_NUM);
    }
}
