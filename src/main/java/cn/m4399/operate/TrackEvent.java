/*
 * Builds one face-verification report event and sends it. `of` sets the action and, for a non-null
 * order, its uid and orderNo; withResult and withParams add fields and return the same event so
 * calls can be chained; reportStart or report sends it. The start time is static and shared by
 * every event, so each report measures from the latest reportStart.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.Map;

/**
 * One face-verification event with the order it belongs to. A start event records the time, and
 * each later event carries the milliseconds since that start.
 */
class TrackEvent {
    private static long startMillis;
    private final EventReport report = new EventReport();

    static TrackEvent of(String action, FaceVerifyOrder order) {
        TrackEvent event = new TrackEvent();
        event.report.event(action);
        if (order != null) {
            event.report.put("uid", order.uid);
            event.report.put("orderNo", order.orderNo);
        }
        return event;
    }

    TrackEvent withResult(AlResult<?> result) {
        report.put("code", String.valueOf(result.code()));
        report.put("message", result.message());
        return this;
    }

    TrackEvent withParams(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            report.put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    void reportStart() {
        startMillis = System.currentTimeMillis();
        report.report();
    }

    void report() {
        // startMillis stays 0 until some event calls reportStart, so events sent before that carry
        // no elapsed field.
        if (startMillis > 0) {
            report.put("elapsed", String.valueOf(System.currentTimeMillis() - startMillis));
        }
        report.report();
    }
}
