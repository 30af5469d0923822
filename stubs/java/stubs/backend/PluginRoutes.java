/*
 * Stand-in back end (see Backend): the union SDK's server, which checks the channel login that the host stand-in
 * (com.zenteno.sdk.union.bridge.AbsSDKPlugin) sends for its plug-in. A login passes when the back end issued its
 * state to the uid sent, and has not ended it since; the union's user is then that uid with a token of its own for
 * that login.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONObject;

public final class PluginRoutes {
    public static final String TOKEN_VERIFY = "/usdk/token/verify";

    private PluginRoutes() {
    }

    static void install(Backend backend) {
        backend.on(TOKEN_VERIFY, call -> check(backend, call));
    }

    /** The token check's answer to a call. */
    public static JSONObject check(Backend backend, Backend.Call call) {
        String uid = call.param("uid");
        JSONObject user = backend.user(call.param("state"));
        if (user == null || uid.isEmpty() || !uid.equals(user.optString("uid"))) {
            return json("code", 403, "msg", "渠道登录校验失败");
        }
        return json("code", 200, "msg", "success", "data", json("uid", uid, "token", "usdk-" + call.param("state")));
    }
}
