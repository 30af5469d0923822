/*
 * Stand-in back end (see Backend): the exclusive edition's requests. Gift and activity codes (each well-formed code
 * is good once per user), the operations that a key names (enter-index: "toast_<text>" shows the text,
 * "box_<page>" opens that page of the game box), the activation check of a user and its report, the pad's
 * play-time ticks, and the statistics pings. What earlier requests left is kept in Backend.state under
 * "gamebox.*"; a test blocks a user's play by adding the user's state to the set under BLOCKED, as an operator would.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GameboxRoutes {
    /** The states of users that may not play (a Set of String). */
    public static final String BLOCKED = "gamebox.blocked";
    /** The states of users whose activation has been reported (a Set of String). */
    public static final String ACTIVATED = "gamebox.activated";
    /** Seconds of play counted per uid (a Map of String to Integer). */
    public static final String PLAY_TIME = "gamebox.playtime";

    private GameboxRoutes() {
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/dujiaGiftCode-check.html", call -> useCode(backend, "gamebox.gift", call, "礼包"));
        backend.on("/openapiv2/dujiaActivityCode-check.html", call -> useCode(backend, "gamebox.activity", call, "活动"));
        backend.on("/openapiv2/enter-index.html", GameboxRoutes::action);
        backend.on("/openapiv2/dujia-check.html", call -> {
            String state = call.param("state");
            if (set(backend, BLOCKED).contains(state)) {
                return json("code", 200, "message", "success", "result", json("allow", false,
                        "config", json("content", "本游戏为独家首发，请到游戏盒中激活后再玩",
                                "buttons", new JSONArray().put(json("name", "去激活", "func", "enter",
                                        "enter", json("key", "activate", "action_type", "toast",
                                                "action_args", json("prompt", "请到游戏盒中激活")))))));
            }
            // Until its activation has been reported, a user is asked to have the game box ready.
            return json("code", 200, "message", "success", "result",
                    json("allow", true, "need_check", !set(backend, ACTIVATED).contains(state)));
        });
        backend.on("/openapiv2/dujia-activated.html", call -> {
            set(backend, ACTIVATED).add(call.param("state"));
            return json("code", 200, "message", "success");
        });
        // Statistics pings (the click events of ClickEventReporter, DujiaReporter's marks) are taken as they come.
        backend.on("/c.jpg", call -> new byte[0]);
        backend.on("/playtime/collect_dujia.html", call -> {
            @SuppressWarnings("unchecked")
            Map<String, Integer> time = (Map<String, Integer>) backend.state.computeIfAbsent(PLAY_TIME,
                    k -> new ConcurrentHashMap<String, Integer>());
            time.merge(call.param("uid"), Integer.parseInt(call.param("duration", "0")), Integer::sum);
            return json("code", 200, "message", "success");
        });
    }

    /**
     * A code is letters and digits; the back end takes each one once per user, for the role named.
     */
    private static JSONObject useCode(Backend backend, String used, Backend.Call call, String kind) {
        String state = call.param("state");
        String code = call.param("code");
        if (state.isEmpty()) {
            return json("code", 401, "message", "请先登录");
        }
        if (!code.matches("[A-Za-z0-9]{4,32}")) {
            return json("code", 404, "message", kind + "码不存在");
        }
        if (call.param("role_id").isEmpty()) {
            return json("code", 400, "message", "缺少角色");
        }
        if (!set(backend, used).add(state + "/" + code.toUpperCase())) {
            return json("code", 409, "message", kind + "码已使用");
        }
        return json("code", 200, "message", kind + "已发放给角色 " + call.param("role_id"));
    }

    /**
     * The operation configured for a key: a toast, or a jump into the game box with a toast when the box can't
     * take it.
     */
    private static JSONObject action(Backend.Call call) throws Exception {
        String key = call.param("key");
        JSONObject action;
        if (key.startsWith("toast_")) {
            action = json("action_type", "toast", "action_args", json("prompt", key.substring(6)));
        } else if (key.startsWith("box_")) {
            action = json("action_type", "box",
                    "action_args", json("action", "com.m4399.gamecenter.action.ROUTER", "min_box_version", "6.0",
                            "extra", json("routerUrl", key.substring(4), "intent_external_trace", "operation")),
                    "fallback_type", "toast", "fallback_args", json("prompt", "请先安装游戏盒"));
        } else {
            return json("code", 404, "message", "没有这项运营配置");
        }
        return json("code", 200, "message", "success", "result", action.put("key", key));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> set(Backend backend, String name) {
        return (Set<String>) backend.state.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
    }
}
