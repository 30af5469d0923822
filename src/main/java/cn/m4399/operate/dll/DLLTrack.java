/*
 * Builds one tracking event per DLL stage. Each factory pairs a fixed event id with an action name
 * and stamps track_id and start_at. Callers chain extra params, and end adds a result object. It
 * then sends everything as a GET to the click endpoint, together with the hub's common params,
 * event_id and end_at. Values are kept as strings in a JSON object until report flattens them into
 * the query map.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DLLTrack {
    private static final String URL_CLICK = "https://sdk-click1.api.example/c.jpg";

    static final String ACTION_CHECK_VERSION = "action_check_version";
    static final String ACTION_DOWNLOAD_APK = "action_download_apk";
    static final String ACTION_LOAD_APK = "action_load_apk";
    static final String ACTION_CREATE_OBJECT = "action_create_object";
    static final String ACTION_INVOKE_API = "action_invoke_api";

    /**
     * Collects every param for this event; a later put under the same key replaces the earlier
     * one.
     */
    private final JSONObject params = new JSONObject();
    private int evtId;

    private static DLLTrack create(final int evtId, String action, String trackId) {
        DLLTrack track = new DLLTrack();
        track.evtId = evtId;
        track.param("action", action).param("track_id", trackId)
                .param("start_at", System.currentTimeMillis());

        return track;
    }

    public static DLLTrack startCheck(String trackId) {
        return create(212, ACTION_CHECK_VERSION, trackId);
    }

    public static DLLTrack startDownload(String trackId) {
        return create(213, ACTION_DOWNLOAD_APK, trackId);
    }

    public static DLLTrack startLoadApk(String trackId) {
        return create(214, ACTION_LOAD_APK, trackId);
    }

    public static DLLTrack startCreateObject(String trackId) {
        return create(215, ACTION_CREATE_OBJECT, trackId);
    }

    public static DLLTrack startInvokeApi(String trackId) {
        return create(216, ACTION_INVOKE_API, trackId);
    }

    public DLLTrack param(String key, Object value) {
        try {
            // String.valueOf turns null into the text "null", so this overload never skips a key.
            params.putOpt(key, String.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Copies each entry; putOpt skips entries whose value is null.
     */
    public DLLTrack param(ChainedMap<String, String> params) {
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                this.params.putOpt(param.getKey(), param.getValue());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Nests the descriptor under "descriptor" as a single JSON value built from its fields.
     */
    DLLTrack putDescriptor(DllChecker.ExternalDescriptor d) {
        return param("descriptor", new ChainedMap<String, String>()
                .chain("sdk", d.sdk)
                .chain("versionName", d.versionName)
                .chain("versionCode", String.valueOf(d.versionCode))
                .chain("createdAt", d.createdAt)
                .chain("artMd5", d.artMd5)
                .chain("artSize", String.valueOf(d.artSize))
                .chain("artUrl", d.artUrl)
                .chain("implApk", d.versionName)
                .chain("implPkg", d.implPkg)
                .chain("implClass", d.implClass)
                .chain("workspace", d.workspace)
                .jsonfy());
    }

    public void end(AlResult<?> result) {
        putResult(result).report();
    }

    private void report() {
        // Order matters: the hub params come first, then event_id, then the tracked params, which
        // overwrite any keys with the same name, and end_at last.
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("event_id", String.valueOf(this.evtId));
        for (Iterator<String> itor = this.params.keys(); itor.hasNext(); ) {
            String key = itor.next();
            // optString turns nested objects such as result into their JSON text.
            params.put(key, this.params.optString(key));
        }
        params.put("end_at", String.valueOf(System.currentTimeMillis()));

        // Sent as query params and committed without a listener, logged through DLL's logger.
        Request.get().api(URL_CLICK).loggable(DLL.LOGGER).params(params).commit();
    }

    /**
     * Package-visible so a result can be attached without reporting; code, success and message are
     * nested under "result".
     */
    DLLTrack putResult(AlResult<?> result) {
        try {
            ChainedMap<String, String> resultExtra = new ChainedMap<String, String>()
                    .chain("code", String.valueOf(result.code()))
                    .chain("success", String.valueOf(result.success()))
                    .chain("message", result.message());
            params.putOpt("result", resultExtra.jsonfy());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
