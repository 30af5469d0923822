package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * {@code PayStatus2} is responsible for checking the pay status.
 */
public interface PayStatus2 {
    /**
     * Key of json object to pay state.
     */
    String STAT_KEY = "stat";
    /**
     * Key of json object to transaction success.
     */
    String SUCCESS_KEY = "success";
    /**
     * Key of json object to transaction error message.
     */
    String ERROR_KEY = "error";
    /**
     * Key of json object to order state.
     */
    String ORDER_STAT_KEY = "order_stat";
    /**
     * Status values are strings, so they compare against the JSON text with equals, not
     * numerically.
     */
    String STATUS_ONE = "1";
    String STATUS_ZERO = "0";
    /**
     * Key of json object to upstat.
     */
    String UPSTAT_KEY = "upstat";
    /**
     * Interface fields are static and final, so the results below resolve their detail strings
     * once, at interface initialization. Success uses code 0 and processing code 2.
     */
    int STATUS_FLAG = 1;
    /**
     * Result is success.
     */
    AlResult<Void> RESULT_SUCCESS = new AlResult<>(0, true,
            Res.string("m4399_ope_pay_status_success_details"));
    /**
     * Result is processing.
     */
    AlResult<Void> RESULT_PROCESSING = new AlResult<>(2, true,
            Res.string("m4399_ope_pay_status_processing_details"));

    /**
     * Checks the payment status.
     *
     * @return The payment status.
     */
    AlResult<Void> checkStatus();

    /**
     * Parse status returned by server.
     *
     * @param json Response of server.
     * @return The parsed status.
     */
    AlResult<Void> parseStatus(JSONObject json);
}
