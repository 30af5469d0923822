package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Reads the pay status from a server answer: an inquiry of the order, or the answer of a balance
 * exchange, whose status flag is "upstat" instead of "order_stat".
 */
public class PayStatusParser implements PayStatus2 {
    private final String statusKey;
    /**
     * Stays processing until parseStatus runs.
     */
    private AlResult<Void> status = RESULT_PROCESSING;

    PayStatusParser(String statusKey) {
        this.statusKey = statusKey;
    }

    public static PayStatusParser parserFor(String channelId) {
        // Channel "0" is the balance exchange, whose answer flags the status as "upstat".
        return new PayStatusParser("0".equals(channelId) ? UPSTAT_KEY : ORDER_STAT_KEY);
    }

    /**
     * The status last parsed, processing before any.
     */
    @Override
    public AlResult<Void> checkStatus() {
        return status;
    }

    /**
     * Paid when stat is success and the status flag is set; failed, with the server's error, when
     * stat is error; processing otherwise.
     */
    @Override
    public AlResult<Void> parseStatus(JSONObject json) {
        String stat = json.optString(STAT_KEY);
        if (SUCCESS_KEY.equals(stat)) {
            // A successful answer whose flag is missing or not set is still processing, not
            // failed.
            status = STATUS_ONE.equals(json.optString(statusKey)) ? RESULT_SUCCESS : RESULT_PROCESSING;
        } else if (ERROR_KEY.equals(stat)) {
            // Failed with code 3. The message is the "error" field, or "msg" when that field is
            // absent.
            status = new AlResult<>(3, false, json.optString(ERROR_KEY, json.optString("msg")));
        } else {
            status = RESULT_PROCESSING;
        }
        return status;
    }
}
