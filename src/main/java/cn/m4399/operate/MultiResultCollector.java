/*
 * Aggregates a known number of sub-results into one onResult call, fired when the last sub-result
 * arrives.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

abstract class MultiResultCollector implements OpeResultListener {

    int remaining;
    int failCount;
    String lastMessage;

    public MultiResultCollector(int total) {
        remaining = total;
    }

    /**
     * Example: with total 3 and one failure, the third call reports code 3 with the most recent
     * failure message.
     */
    public void onSubResult(AlResult<?> result) {
        remaining--;
        if (!result.success()) {
            failCount++;
            lastMessage = result.message();
        }

        if (remaining == 0) {
            if (failCount == 0) {
                onResult(0, "success");
            } else {
                onResult(3, lastMessage);
            }
        }
    }
}
