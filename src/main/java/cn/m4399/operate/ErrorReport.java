/*
 * Builds an error report whose type is always the one-key error event, and lets a caller attach an
 * AlResult as a nested "result" object.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReport extends ReportBuilder {
    public static final String PRE_LOGIN = "pre_login";
    public static final String CHECK_PHONE = "check_phone";
    public static final String THIRD_LOGIN = "3rd_login";
    public static final String CRASH = "crash";

    private static final String ONEKEY_ERROR_EVENT = "onekey_report_error";

    public ErrorReport withResult(AlResult<?> result) {
        try {
            // The data goes through String.valueOf, so a null payload is sent as the text "null"
            // and any other object as its toString.
            params.put("result", new JSONObject()
                    .put("code", result.code())
                    .put("success", result.success())
                    .put("message", result.message())
                    .put("data", String.valueOf(result.data())));
        } catch (JSONException ignore) {
            // A failed put is only logged; the builder is still returned so chaining continues.
            ignore.printStackTrace();
        }
        return this;
    }

    @Override
    public String getReportType() {
        return ONEKEY_ERROR_EVENT;
    }
}
