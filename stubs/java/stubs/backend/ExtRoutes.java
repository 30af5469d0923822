/*
 * Stand-in back end (see Backend): the floating ball's red dot and operators' prompt, the addresses of the complaint
 * pages, the replies to a user's complaints, complaint notices, and the customer-service entry of the report page.
 * Operators' data (replies, prompt, notices) is set by a test's own call.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtRoutes {
    private ExtRoutes() {
    }

    private static final class Store {
        /** Operators' replies to each user's complaints, newest last. */
        final Map<String, List<String>> replies = new ConcurrentHashMap<>();
        /** Users who have opened their complaint list since their last reply. */
        final Set<String> read = ConcurrentHashMap.newKeySet();
        final Map<String, JSONObject> notices = new ConcurrentHashMap<>();
        final Set<String> closedNotices = ConcurrentHashMap.newKeySet();
        volatile JSONObject prompt;
    }

    private static Store store(Backend backend) {
        return (Store) backend.state.computeIfAbsent("ext", k -> new Store());
    }

    /** An operator answers a complaint of user {@code uid}. */
    public static void reply(Backend backend, String uid, String replyId) {
        Store store = store(backend);
        store.replies.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(replyId);
        store.read.remove(uid);
    }

    /** Operators set the prompt that the ball shows; {@code time} tells one prompt from another. */
    public static void prompt(Backend backend, String time, String title, String content, String url, boolean enterUc) {
        store(backend).prompt = json("time", time, "title", title, "content", content, "url", url, "enterUc", enterUc);
    }

    /** Operators send user {@code uid} a complaint notice. */
    public static void notice(Backend backend, String uid, int id, String title, String content) {
        store(backend).notices.put(uid, json("id", id, "title", title, "content", content));
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/game-reddot.html", call -> {
            Store store = store(backend);
            String uid = uid(backend, call);
            return json("code", 200, "message", "success",
                    "result", store.replies.containsKey(uid) && !store.read.contains(uid));
        });
        backend.on("/openapiv2/game-prompt.html", call -> {
            JSONObject prompt = store(backend).prompt;
            return prompt == null ? json("code", 100, "message", "暂无提示")
                    : json("code", 200, "message", "success", "result", prompt);
        });
        backend.on("/openapiv2/complaint-newinformation.html", call -> {
            List<String> replies = store(backend).replies.get(uid(backend, call));
            return replies == null ? json("code", 100, "message", "暂无新消息")
                    : json("code", 200, "message", "success", "result", json("id", replies.get(replies.size() - 1)));
        });
        backend.on("/openapiv2/game-geturl.html", call -> {
            Store store = store(backend);
            String type = call.param("type");
            String title;
            if ("complaint".equals(type)) {
                title = "举报";
            } else if ("complaintAdd".equals(type)) {
                title = "意见反馈";
            } else if ("complaintList".equals(type)) {
                title = "消息中心";
                store.read.add(uid(backend, call));
            } else {
                return json("code", 404, "message", "未知的页面类型：" + type);
            }
            return json("code", 200, "message", "success", "result", json("title", title,
                    "url", "https://m.4399api.com/complaint/" + type + ".html?game_key=" + gameKey(call)
                            + "&state=" + call.param("state")));
        });
        backend.on("/openapiv2/complaint-notice.html", call -> {
            Store store = store(backend);
            JSONObject notice = store.notices.get(uid(backend, call));
            return notice == null || store.closedNotices.contains(notice.optString("id"))
                    ? json("code", 10605, "message", "暂无通知")
                    : json("code", 200, "message", "success", "result", notice);
        });
        backend.on("/openapiv2/complaint-closeNotice.html", call -> {
            store(backend).closedNotices.add(call.param("nid"));
            return json("code", 200, "message", "success");
        });
        // The game's customer-service entry, one part of the game's config.
        backend.on("/openapiv2/conf.html", "func", "customer", call -> json("code", 200, "message", "success",
                "result", json("customer", json(
                        "enter_url", "https://m.4399api.com/openapiv2/customer-service.html?game_key=" + gameKey(call),
                        "config", json("title", "在线客服", "navigation", 1, "orientation", "1",
                                "alternate_link", "", "customer_vip", false)))));
    }

    /** The user of a request: its uid, the device's, or the one the back end signed in under its login state. */
    private static String uid(Backend backend, Backend.Call call) {
        String uid = call.param("uid");
        if (uid.isEmpty()) {
            uid = device(call).optString("UID");
        }
        JSONObject user = backend.user(call.param("state"));
        return uid.isEmpty() && user != null ? user.optString("uid") : uid;
    }

    private static String gameKey(Backend.Call call) {
        String key = call.param("gamekey");
        return key.isEmpty() ? device(call).optString("GAME_KEY") : key;
    }

    private static JSONObject device(Backend.Call call) {
        try {
            return new JSONObject(call.param("device", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
