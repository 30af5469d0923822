/*
 * Builds an event report by chaining setters, each returning the same instance, and collects
 * free-form details in one JSON object. Named helpers such as url, intent or error store their
 * values under fixed keys through put. report posts the event, code, message, level and the
 * serialized details together with the common params, and it may be called again to post the same
 * content.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report of an event worth looking into on the server (mostly a failure): its name, code and
 * message, and the details put with it. Sent in the background by {@link #report()}.
 */
public class EventReport {
    private static final String REPORT_URL = "https://report.example/openapiv2/report-index.html";

    private String event = "";
    private int code;
    private String message = "";
    private int level;
    /**
     * Sent as a single JSON string under the data param; a repeated key keeps the last value put.
     */
    private final JSONObject data = new JSONObject();

    public EventReport event(String event) {
        this.event = event;
        return this;
    }

    public EventReport code(int code) {
        this.code = code;
        return this;
    }

    public EventReport message(String message) {
        this.message = message;
        return this;
    }

    /**
     * @param level How grave the event is, higher is worse.
     */
    public EventReport level(int level) {
        this.level = level;
        return this;
    }

    public EventReport put(String key, String value) {
        try {
            // Android's org.json drops the key when the value is null, so a null value leaves no
            // entry.
            data.put(key, value);
        } catch (JSONException ignored) {
            // A null key is dropped.
        }
        return this;
    }

    public EventReport params(Map<String, String> params) {
        if (null != params) {
            // A key that was set earlier is overwritten with this map's value.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public EventReport url(String url) {
        return put("url", url);
    }

    public EventReport userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public EventReport intent(Intent intent) {
        // A null intent is stored as empty text rather than left out.
        return put("intent", null == intent ? "" : intent.toUri(0));
    }

    public EventReport activity(Activity activity) {
        return put("activity", null == activity ? "" : activity.getClass().getName());
    }

    /**
     * @param from Where the event happened, such as the calling screen.
     */
    public EventReport from(String from) {
        return put("from", from);
    }

    public EventReport error(Throwable error) {
        // Stores the whole stack trace as text; it shares the error key with error(String), so the
        // later call wins.
        return put("error", Log.getStackTraceString(error));
    }

    public EventReport error(String error) {
        return put("error", error);
    }

    public void report() {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("event", event);
        params.put("code", String.valueOf(code));
        // String.valueOf turns a null message into the text null rather than failing.
        params.put("message", String.valueOf(message));
        params.put("level", String.valueOf(level));
        params.put("data", data.toString());
        Request.post().api(REPORT_URL).body(params).commit();
    }

    @Override
    public String toString() {
        return "EventReport{" +
                "event='" + event + '\'' +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", level=" + level +
                ", data=" + data +
                '}';
    }
}
