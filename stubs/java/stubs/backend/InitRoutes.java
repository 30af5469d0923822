/*
 * Stand-in back end (see Backend): the three requests of init (InitController): init, function switches and the
 * game's config that becomes AccountInfo, worked out from the game key and device that the request carries; the
 * login prompt that init shows when there is no user (the login of a kept user is AccountRoutes'); the event reports.
 * A test changes the served config by putting a JSON object under Backend.state "init.config": each of its parts
 * replaces the values of the same names in that part, e.g. json("flags", json("upgrade", true)).
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class InitRoutes {
    static final String CONFIG = "init.config";

    private InitRoutes() {
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/conf-init.html", call -> {
            JSONObject version = new JSONObject(call.param("data", "{}"));
            return ok(json("env_encrypt", 0, "sdk_check", json("show_dialog", false,
                    "doc_url", "https://help.example/sdk/" + version.optString("SDK_VERSION") + ".html")));
        });
        // The SDK's event reports (EventReport, and the crash reports on the same address): kept, in order, under
        // state "reports" as {event, code, message, data}.
        backend.on("/openapiv2/report-index.html", call -> {
            @SuppressWarnings("unchecked")
            List<JSONObject> reports = (List<JSONObject>) backend.state.computeIfAbsent("reports",
                    k -> new CopyOnWriteArrayList<JSONObject>());
            reports.add(json("event", call.param("event"), "code", call.param("code"), "message", call.param("message"),
                    "data", call.param("data")));
            return json("code", 200, "message", "success");
        });
        // The network check before a retry of init.
        backend.on("/openapiv2/check.html", call -> json("code", 200, "message", "success"));
        backend.on("/openapiv2/func-switch.html", call -> {
            JSONObject device = device(call);
            return ok(json("game_box_entry", true,
                    "heartbeat", json("interval", 75, "ptid", "pt-" + device.optString("GAME_KEY"))));
        });
        // The game's config; a game without a key has none.
        backend.on("/openapiv2/conf.html", call -> device(call).optString("GAME_KEY").isEmpty()
                ? json("code", 10001, "message", "游戏不存在")
                : ok(merge(config(device(call)), backend.state.get(CONFIG))));
        // The checks of a login (whether the user is an adult, the anti-addiction heartbeat) are AntiRoutes'.
        backend.on("/openapiv2/label-index.html", call -> ok(json("title", "登录提示", "content", "请先登录游戏",
                "buttons", new JSONArray().put(json("name", "去登录", "func", call.param("key"))))));
    }

    /**
     * The device JSON that every request after init carries (DeviceProvider): game key, package, uid, ...
     */
    static JSONObject device(Backend.Call call) throws Exception {
        return new JSONObject(call.param("device", "{}"));
    }

    /**
     * The game's config in the parts and names that AccountInfo.parse reads: the game is the one of the key sent,
     * in the package sent; upgrade, maintenance, pad check and notices off; pay and the login prompt on.
     */
    private static JSONObject config(JSONObject device) {
        String key = device.optString("GAME_KEY");
        return json(
                "game", json("key", key, "package", device.optString("BID"), "name", "游戏" + key,
                        "client_id", "c" + key, "app_id", "a" + key, "passport_id", "p" + key, "team", "t" + key),
                "box", json("game_id", Math.abs(key.hashCode() % 100000), "forums_id", 1, "gamehub_id", 2, "box_id", 3),
                "flags", json("provider", true, "upgrade", false, "pay", true, "comment", false, "pad_check", false,
                        "intercept", true, "intercept_force_dismiss", false),
                "time", json("foreground_tick", 60, "server_time", System.currentTimeMillis() / 1000),
                "maintain", json("enabled", false, "show_dialog", false),
                "protocol", json("protocol", "1"),
                "game_box", json("prefer", false, "force", false, "supported", true, "apk_download_url", "",
                        "tips", json("game_box_login", "登录需要游戏盒", "game_box_switch", "切换帐号需要游戏盒",
                                "game_box_down_msg_ask", "该功能需要在游戏盒中打开，是否下载游戏盒？",
                                "game_box_coupon_tip", "优惠券需要在游戏盒中查看，是否下载游戏盒？"),
                        "download", json("title", "下载游戏盒", "tips", "下载游戏盒，领取更多福利",
                                "buttons", new JSONArray().put(json("name", "立即下载")).put(json("name", "以后再说")))));
    }

    private static JSONObject merge(JSONObject config, Object change) throws Exception {
        if (change instanceof JSONObject) {
            JSONObject parts = (JSONObject) change;
            for (Iterator<String> names = parts.keys(); names.hasNext(); ) {
                String name = names.next();
                Object part = parts.get(name);
                JSONObject into = config.optJSONObject(name);
                if (part instanceof JSONObject && into != null) {
                    merge(into, part);
                } else {
                    config.put(name, part);
                }
            }
        }
        return config;
    }

    static JSONObject ok(JSONObject result) {
        return json("code", 200, "message", "success", "result", result);
    }
}
