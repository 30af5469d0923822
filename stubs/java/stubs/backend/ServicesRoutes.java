/*
 * Stand-in back end (see Backend): the game services of api/ and the cloud archive. Achievements, rankings and
 * archives take a body encrypted by GameCipherService (es/eiv: the AES key and IV under the game's RSA public key,
 * data: the JSON under AES); archive answers come back encrypted with the same AES key and signed (MD5withRSA) with
 * the private key. The stand-in holds that key pair: publicKey() is the key a game is given to pass to
 * CloudArchive.init, Achievement.init and GameChart.init. Friendships are plain forms identified by the user's state.
 *
 * Everything is worked out from what was sent before: saved archives per game and user; a chart per (ranking_id,
 * server_id) with the last score of each role, ranked by score (rank 1 is the highest; ties keep the earlier
 * score ahead); achievement progress per role (grow adds, make sets, reach keeps the larger, complete once the steps
 * reach the target); who follows whom. The one thing a request can't give is the game's achievement catalogue, which
 * the developer sets up on the real service: a test's own call to defineAchievement sets it. A friendship request's
 * user is the one Backend.signIn gave its state; search finds the users seen so far by uid or a part of the nick.
 * Search relations ("rela"): 0 none, 1 the caller follows the user, 2 the user follows the caller, 3 both.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ServicesRoutes {
    private static final int FOLLOWERS_PAGE_SIZE = 20;
    private static KeyPair keys;

    private ServicesRoutes() {
    }

    /** The game's RSA public key (X.509, Base64), as the service hands it to the game's developer. */
    public static synchronized String publicKey() throws Exception {
        if (keys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keys = gen.generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Sets up one achievement of a game, as its developer does on the real service. */
    public static void defineAchievement(Backend b, String gameKey, String id, String name, int targetStep) {
        table(b, "services.achievements", gameKey).put(id, json("achievement_id", id, "achievement_name", name,
                "target_step", targetStep, "is_hide", 0));
    }

    static void install(Backend b) {
        b.on("/archive/api/list", call -> archiveList(b, call));
        b.on("/archive/api/save", call -> archiveSave(b, call));
        b.on("/archive/api/get", call -> archiveGet(b, call));
        b.on("/ranking/update", call -> rankingUpdate(b, call));
        b.on("/ranking/range", call -> rankingRange(b, call));
        b.on("/ranking/around", call -> rankingAround(b, call));
        b.on("/ranking/list", call -> rankingList(b, call));
        b.on("/achievement/initialize", call -> achievementInit(b, call));
        b.on("/achievement/grow-steps", call -> achievementStep(b, call, "grow"));
        b.on("/achievement/make-steps", call -> achievementStep(b, call, "make"));
        b.on("/achievement/reach", call -> achievementStep(b, call, "reach"));
        b.on("/achievement/list", call -> achievementList(b, call));
        b.on("/openapiv2/friend-follow.html", call -> follow(b, call, true));
        b.on("/openapiv2/friend-unfollow.html", call -> follow(b, call, false));
        b.on("/openapiv2/friend-following.html", call -> friendList(b, call, 0));
        b.on("/openapiv2/friend-follower.html", call -> friendList(b, call, 1));
        b.on("/openapiv2/friend-list.html", call -> friendList(b, call, 2));
        b.on("/openapiv2/friend-blackList.html", call -> friendList(b, call, 3));
        b.on("/openapiv2/friend-search.html", call -> friendSearch(b, call));
        b.on("/openapiv2/friend-invite.html", call -> friendInvite(b, call));
    }

    // ---- encrypted bodies

    /** A decrypted request: its JSON and the AES key and IV that the answer is encrypted with. */
    public static final class Sealed {
        public final JSONObject body;
        final SecretKeySpec key;
        final IvParameterSpec iv;

        Sealed(JSONObject body, SecretKeySpec key, IvParameterSpec iv) {
            this.body = body;
            this.key = key;
            this.iv = iv;
        }
    }

    public static Sealed open(Backend.Call call) throws Exception {
        publicKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        SecretKeySpec key = new SecretKeySpec(rsa.doFinal(decode(call.param("es"))), "AES");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        IvParameterSpec iv = new IvParameterSpec(rsa.doFinal(decode(call.param("eiv"))));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, key, iv);
        String text = new String(aes.doFinal(decode(call.param("data"))), StandardCharsets.UTF_8);
        return new Sealed(new JSONObject(text), key, iv);
    }

    /** A success answer whose data is {@code plain} encrypted for the caller and signed with the private key. */
    public static JSONObject signed(Sealed request, JSONObject plain) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, request.key, request.iv);
        String data = Base64.getEncoder().encodeToString(aes.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)));
        Signature sign = Signature.getInstance("MD5withRSA");
        sign.initSign(keys.getPrivate());
        sign.update(data.getBytes(StandardCharsets.UTF_8));
        return json("code", 100, "message", "success", "data", data,
                "sign", Base64.getEncoder().encodeToString(sign.sign()));
    }

    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> table(Backend b, String name, String key) {
        Map<String, Map<String, V>> all = (Map<String, Map<String, V>>) b.state.computeIfAbsent(name,
                k -> new LinkedHashMap<String, Map<String, V>>());
        synchronized (all) {
            return all.computeIfAbsent(key, k -> new LinkedHashMap<>());
        }
    }

    private static JSONObject fail(int code, String message) {
        return json("code", code, "message", message);
    }

    private static JSONObject ok(Object result) {
        return json("code", 200, "message", "success", "result", result);
    }

    // ---- cloud archive

    private static Map<String, JSONObject> archives(Backend b, JSONObject body) {
        return table(b, "services.archives", body.optString("gamekey") + "/" + body.optString("uid"));
    }

    private static Object archiveList(Backend b, Backend.Call call) throws Exception {
        Sealed request = open(call);
        JSONArray list = new JSONArray();
        for (JSONObject archive : archives(b, request.body).values()) {
            list.put(json("index", archive.getInt("index"), "title", archive.getString("title"),
                    "updateTime", archive.getInt("updateTime")));
        }
        return signed(request, json("list", list));
    }

    private static Object archiveSave(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        archives(b, body).put(body.optString("index"), json("index", body.getInt("index"),
                "title", body.getString("title"), "updateTime", (int) (System.currentTimeMillis() / 1000),
                "data", body.getString("data")));
        return json("code", 100, "message", "success");
    }

    private static Object archiveGet(Backend b, Backend.Call call) throws Exception {
        Sealed request = open(call);
        JSONObject archive = archives(b, request.body).get(request.body.optString("index"));
        return archive == null ? fail(404, "存档不存在") : signed(request, archive);
    }

    // ---- rankings

    /** The chart's entries, highest score first. */
    private static List<JSONObject> chart(Backend b, JSONObject body) throws Exception {
        Map<String, JSONObject> roles = table(b, "services.charts",
                body.optString("ranking_id") + "/" + body.optString("server_id"));
        List<JSONObject> ranked = new ArrayList<>(roles.values());
        ranked.sort((x, y) -> Double.compare(y.optDouble("score"), x.optDouble("score")));
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).put("rank", i + 1);
        }
        return ranked;
    }

    private static Object rankingUpdate(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        if (b.user(body.optString("state")) == null) {
            return fail(401, "用户未登录");
        }
        if (body.optString("ranking_id").isEmpty() || body.optString("role_id").isEmpty()) {
            return fail(400, "缺少排行榜或角色");
        }
        Map<String, JSONObject> roles = table(b, "services.charts",
                body.optString("ranking_id") + "/" + body.optString("server_id"));
        roles.remove(body.getString("role_id"));
        roles.put(body.getString("role_id"), json("role_id", body.getString("role_id"),
                "role_name", body.optString("role_name"), "role_avatar", body.optString("role_avatar"),
                "score", body.optDouble("score")));
        Map<String, String> charts = table(b, "services.chartList", call.param("gamekey"));
        charts.put(body.optString("ranking_id") + "/" + body.optString("server_id"),
                json("id", body.optInt("server_id"), "name", body.optString("ranking_id")).toString());
        return json("code", 200, "message", "success");
    }

    private static JSONObject ranks(List<JSONObject> ranked, int first, int last) {
        JSONArray list = new JSONArray();
        for (JSONObject entry : ranked) {
            int rank = entry.optInt("rank");
            if (rank >= first && rank <= last) {
                list.put(entry);
            }
        }
        return ok(json("list", list));
    }

    private static Object rankingRange(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        return ranks(chart(b, body), body.optInt("start"), body.optInt("stop"));
    }

    private static Object rankingAround(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        List<JSONObject> ranked = chart(b, body);
        for (JSONObject entry : ranked) {
            if (entry.getString("role_id").equals(body.optString("role_id"))) {
                int rank = entry.getInt("rank");
                return ranks(ranked, rank - body.optInt("ahead"), rank + body.optInt("aback"));
            }
        }
        return fail(404, "角色未上榜");
    }

    private static Object rankingList(Backend b, Backend.Call call) throws Exception {
        open(call);
        JSONArray list = new JSONArray();
        for (String chart : table(b, "services.chartList", call.param("gamekey")).values().toArray(new String[0])) {
            list.put(new JSONObject(chart));
        }
        return ok(json("list", list));
    }

    // ---- achievements

    private static String roleKey(JSONObject body) {
        return body.optString("gamekey") + "/" + body.optString("server_id") + "/" + body.optString("role_id")
                + "/" + body.optString("uid");
    }

    private static Object achievementInit(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        table(b, "services.roles", body.optString("gamekey")).putIfAbsent(roleKey(body), "");
        table(b, "services.progress", roleKey(body));
        return json("code", 200, "message", "success");
    }

    /** How many of the game's initialised roles there are, and how many completed the achievement. */
    private static JSONObject rarity(Backend b, String gameKey, String id) {
        int all = 0;
        int completed = 0;
        for (String role : table(b, "services.roles", gameKey).keySet().toArray(new String[0])) {
            all++;
            JSONObject progress = (JSONObject) table(b, "services.progress", role).get(id);
            if (progress != null && progress.optLong("complete_time") != 0) {
                completed++;
            }
        }
        return json("count_all", all, "count_completed", completed);
    }

    private static Object achievementStep(Backend b, Backend.Call call, String mode) throws Exception {
        JSONObject body = open(call).body;
        String gameKey = body.optString("gamekey");
        String id = body.optString("achievement_id");
        JSONObject achievement = (JSONObject) table(b, "services.achievements", gameKey).get(id);
        if (!table(b, "services.roles", gameKey).containsKey(roleKey(body))) {
            return fail(403, "角色未初始化成就");
        }
        if (achievement == null) {
            return fail(404, "成就不存在");
        }
        Map<String, Object> progress = table(b, "services.progress", roleKey(body));
        JSONObject mine = (JSONObject) progress.computeIfAbsent(id, k -> json("step", 0, "complete_time", 0));
        int step = mine.getInt("step");
        int value = body.optInt("step");
        step = mode.equals("grow") ? step + value : mode.equals("make") ? value : Math.max(step, value);
        mine.put("step", step);
        if (mine.getLong("complete_time") == 0 && step >= achievement.getInt("target_step")) {
            mine.put("complete_time", System.currentTimeMillis() / 1000);
        }
        return ok(json("achievement_rarity", rarity(b, gameKey, id), "user_achievement", mine));
    }

    private static Object achievementList(Backend b, Backend.Call call) throws Exception {
        JSONObject body = open(call).body;
        String gameKey = body.optString("gamekey");
        boolean ofRole = !body.optString("role_id").isEmpty();
        JSONArray list = new JSONArray();
        for (Object item : table(b, "services.achievements", gameKey).values().toArray()) {
            JSONObject entry = new JSONObject(item.toString());
            String id = entry.getString("achievement_id");
            entry.put("achievement_rarity", rarity(b, gameKey, id));
            Object mine = ofRole ? table(b, "services.progress", roleKey(body)).get(id) : null;
            if (mine != null) {
                entry.put("user_achievement", mine);
            }
            list.put(entry);
        }
        return ok(json("list", list));
    }

    // ---- friendships

    /** The uid of the user the back end signed in under the request's state ("" for none), now known to others. */
    private static String caller(Backend b, Backend.Call call) {
        JSONObject user = b.user(call.param("state"));
        if (user == null) {
            return "";
        }
        follows(b, user.optString("uid"));
        table(b, "services.nicks", "").put(user.optString("uid"), user.optString("nick"));
        return user.optString("uid");
    }

    private static String nick(Backend b, String uid) {
        Object nick = table(b, "services.nicks", "").get(uid);
        return nick == null ? "" : nick.toString();
    }

    private static Set<String> follows(Backend b, String uid) {
        Map<String, Set<String>> all = table(b, "services.follows", "");
        synchronized (all) {
            return all.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        }
    }

    private static boolean following(Backend b, String from, String to) {
        return follows(b, from).contains(to);
    }

    private static Object follow(Backend b, Backend.Call call, boolean add) {
        String me = caller(b, call);
        if (me.isEmpty()) {
            return fail(401, "用户未登录");
        }
        String targets = add ? call.param("uids") : call.param("uid");
        for (String uid : targets.split(",")) {
            if (uid.trim().isEmpty() || uid.trim().equals(me)) {
                return fail(400, "不能关注该用户");
            }
        }
        for (String uid : targets.split(",")) {
            if (add) {
                follows(b, me).add(uid.trim());
                follows(b, uid.trim());
            } else {
                follows(b, me).remove(uid.trim());
            }
        }
        return json("code", 200, "message", "success");
    }

    private static JSONObject person(Backend b, String me, String uid) {
        return json("pt_uid", uid, "nick", nick(b, uid), "sface", "", "facetime", "", "dateline", "",
                "isfriend", following(b, me, uid) && following(b, uid, me) ? "1" : "0");
    }

    private static Object friendList(Backend b, Backend.Call call, int type) {
        String me = caller(b, call);
        if (me.isEmpty()) {
            return fail(401, "用户未登录");
        }
        List<String> uids = new ArrayList<>();
        if (type == 1) {
            for (String uid : table(b, "services.follows", "").keySet().toArray(new String[0])) {
                if (following(b, uid, me)) {
                    uids.add(uid);
                }
            }
        } else if (type != 3) {
            for (String uid : follows(b, me).toArray(new String[0])) {
                if (type == 0 || following(b, uid, me)) {
                    uids.add(uid);
                }
            }
        }
        int count = uids.size();
        boolean more = false;
        if (type == 1) {
            int page = Math.max(1, Integer.parseInt(call.param("page", "1")));
            int from = Math.min(count, (page - 1) * FOLLOWERS_PAGE_SIZE);
            int to = Math.min(count, from + FOLLOWERS_PAGE_SIZE);
            more = to < count;
            uids = uids.subList(from, to);
        }
        JSONArray data = new JSONArray();
        for (String uid : uids) {
            data.put(person(b, me, uid));
        }
        return ok(json("data", data, "count", count, "more", more ? 1 : 0));
    }

    private static Object friendSearch(Backend b, Backend.Call call) {
        String me = caller(b, call);
        if (me.isEmpty()) {
            return fail(401, "用户未登录");
        }
        String key = call.param("uid");
        JSONArray result = new JSONArray();
        for (String uid : table(b, "services.follows", "").keySet().toArray(new String[0])) {
            if (uid.equals(key) || !key.isEmpty() && nick(b, uid).contains(key)) {
                int rela = (following(b, me, uid) ? 1 : 0) + (following(b, uid, me) ? 2 : 0);
                result.put(json("pt_uid", uid, "nick", nick(b, uid), "sface", "", "rela", rela));
            }
        }
        return json("code", 200, "message", "success", "result", result);
    }

    private static Object friendInvite(Backend b, Backend.Call call) {
        String me = caller(b, call);
        if (me.isEmpty()) {
            return fail(401, "用户未登录");
        }
        table(b, "services.invites", me).put(call.param("uid"), System.currentTimeMillis());
        return json("code", 200, "message", "success");
    }
}
