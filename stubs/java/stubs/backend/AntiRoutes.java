/*
 * Stand-in back end (see Backend): the anti-addiction and identity requests. The heartbeat of a signed-in user (see
 * Backend.signIn; an account is real-named at sign-up unless its login says validateState 0, and then an adult
 * unless it says "adult" false) answers from the user's real-name record and the time played: no record asks for
 * real-name authentication, an ID number that another account already uses asks for face verification (then manual
 * review once the day's tries are used up), an adult plays freely, and a minor gets a daily play time whose end is
 * counted down and then blocks. Real-name records come from the real-name request (the ID number's checksum and
 * birth date are checked here too); the face check passes for a user with a record whose face SDK passed, and
 * confirms the record.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AntiRoutes {
    /** A minor's play time a day, in seconds. */
    public static final int MINOR_DAILY_SECONDS = 3600;
    /** Face verifications a user may start a day. */
    static final int FACE_TRIES = 3;

    private static final String LABELS = "/openapiv2/label-index.html";

    private AntiRoutes() {
    }

    /** One person's real-name record. */
    static final class Identity {
        final String name;
        final String idCard;
        final boolean disputed;
        final boolean adult;

        Identity(String name, String idCard, boolean disputed, boolean adult) {
            this.name = name;
            this.idCard = idCard;
            this.disputed = disputed;
            this.adult = adult;
        }

        /** Adult by the birth date in an 18-character ID number. */
        static boolean adult(String idCard) {
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return !birth.plusYears(18).isAfter(LocalDate.now());
        }
    }

    /** What the requests of this area left. */
    static final class State {
        final Map<String, Identity> identities = new ConcurrentHashMap<>();
        final Map<String, Integer> played = new ConcurrentHashMap<>();
        /** Heartbeat token: the uid and the time played when it was issued. */
        final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
        final Map<String, String> faceOrders = new ConcurrentHashMap<>();
        final Map<String, Integer> faceTries = new ConcurrentHashMap<>();
        final Map<String, Boolean> faceChecked = new ConcurrentHashMap<>();
        final Map<String, Boolean> facePassed = new ConcurrentHashMap<>();
    }

    static State state(Backend backend) {
        return (State) backend.state.computeIfAbsent("anti", key -> new State());
    }

    /**
     * Records a real-name identity for a user, as an authentication made elsewhere (a web page, an earlier install)
     * would have left it.
     */
    public static void identify(Backend backend, String uid, String name, String idCard) {
        record(state(backend), uid, name, idCard);
    }

    /** Keeps a user's identity; an ID number that another account already uses is to be confirmed. */
    private static Identity record(State state, String uid, String name, String idCard) {
        boolean taken = false;
        for (Map.Entry<String, Identity> e : state.identities.entrySet()) {
            taken |= !e.getKey().equals(uid) && e.getValue().idCard.equals(idCard);
        }
        Identity identity = new Identity(name, idCard, taken, Identity.adult(idCard));
        state.identities.put(uid, identity);
        return identity;
    }

    /**
     * The identity of a signed-in user: the one recorded here, else the one its account was given at sign-up
     * (validateState 1, the default; an adult unless the login says "adult" false), else none (validateState 0).
     */
    static Identity identity(Backend backend, JSONObject user) {
        Identity identity = state(backend).identities.get(user.optString("uid"));
        return null != identity || 1 != user.optInt("validateState", 1) ? identity
                : new Identity(user.optString("name"), "", false, user.optBoolean("adult", true));
    }

    /** Records time the user has already played today, in seconds. */
    public static void play(Backend backend, String uid, int seconds) {
        state(backend).played.merge(uid, seconds, Integer::sum);
    }

    /** The signed-in user whose access token a heartbeat carries, or null. */
    static JSONObject userOfToken(Backend backend, Backend.Call call) {
        for (JSONObject user : backend.users().values()) {
            if (user.optString("accessToken").equals(call.param("access_token"))
                    && user.optString("uid").equals(call.param("uid"))) {
                return user;
            }
        }
        return null;
    }

    static void install(Backend backend) {
        backend.on("/online/heartbeat", call -> heartbeat(backend, call));
        backend.on("/openapiv2/oauth-isAdult.html", call -> {
            JSONObject user = backend.user(call.param("state"));
            Identity identity = null == user ? null : identity(backend, user);
            return null != identity && !identity.disputed && identity.adult
                    ? json("code", 200, "message", "成年用户")
                    : json("code", 201, "message", "未成年或未实名");
        });
        backend.on("/openapiv2/oauth-realname.html", call -> realName(backend, call));
        backend.on(LABELS, "key", "sdk_smrz_window_v2", call -> json("code", 200, "message", "success",
                "result", realNamePage()));
        backend.on(LABELS, "key", "sdk_smrz_window_ok", call -> json("code", 200, "message", "success",
                "result", json("title", "未成年人提示",
                        "under_age_tip", "您填写的身份信息属于未成年人，游戏时间将受到限制，确认提交吗？",
                        "btn_ok", json("name", "确认提交", "func", "ok"),
                        "btn_cancel", json("name", "返回修改", "func", "cancel"))));
        backend.on("/c.jpg", "event_id", "253", call -> new byte[0]);
        backend.on("/openapiv2/faceDetect-index.html", call -> faceStatus(call.param("key")));
        backend.on("/facedetector/index.html", call -> faceOrder(backend, call));
        backend.on("/facedetector/api-check.html", call -> faceCheck(backend, call));
        backend.on("/facedetector/index-result.html", call -> faceResult(backend, call));
    }

    private static JSONObject heartbeat(Backend backend, Backend.Call call) throws Exception {
        JSONObject user = userOfToken(backend, call);
        if (null == user) {
            return json("code", 3, "message", "登录已失效");
        }
        State state = state(backend);
        String uid = call.param("uid");
        int duration = Math.max(0, Integer.parseInt(call.param("duration", "0")));
        Object[] session = state.tokens.get(call.param("token"));
        String token = call.param("token");
        if (null == session || !uid.equals(session[0])) {
            token = "hb-" + uid + "-" + (state.tokens.size() + 1);
            session = new Object[]{uid, state.played.getOrDefault(uid, 0)};
            state.tokens.put(token, session);
        }
        int played = (Integer) session[1] + duration;
        state.played.put(uid, played);

        Identity identity = identity(backend, user);
        JSONObject result = json("token", token, "verify_status", null == identity ? 0 : 1,
                "idcard_status", null == identity || identity.disputed ? 0 : 1);
        if (null == identity) {
            return json("code", 201, "message", "请先实名认证", "result",
                    result.put("pop_config", new JSONArray().put(realNamePage())));
        }
        if (identity.disputed) {
            // The holder of an ID number that another account uses proves it by face; when the day's tries are
            // used up, the record goes to manual review.
            boolean triesLeft = state.faceTries.getOrDefault(uid, 0) < FACE_TRIES;
            return json("code", 201, "message", triesLeft ? "请完成人脸识别" : "实名信息审核中", "result",
                    result.put("pop_config", new JSONArray().put(triesLeft ? faceCard(uid) : reviewPage())));
        }
        if (identity.adult) {
            return json("code", 200, "message", "success", "result", result);
        }

        int remaining = MINOR_DAILY_SECONDS - played;
        long untilTomorrow = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.SECONDS);
        if (remaining <= 0) {
            JSONObject limit = minorAlert("limit", "今日游戏时间已用完", untilTomorrow).put("blocking", 1);
            return json("code", 202, "message", "未成年人游戏时间已用完", "result",
                    result.put("pop_config", new JSONArray().put(limit)));
        }
        JSONArray countdown = new JSONArray();
        for (int moment : new int[]{300, 60}) {
            if (moment < remaining) {
                countdown.put(json("type", 2, "id", "left" + moment, "moment", moment,
                        "content", "今日游戏时间还剩" + moment / 60 + "分钟"));
            }
        }
        JSONObject notice = json("type", 2, "id", "left",
                "content", "您是未成年用户，今日还可游戏" + (remaining + 59) / 60 + "分钟",
                "final", json("time", 5, "text", "关闭"));
        return json("code", 202, "message", "未成年人", "result", result.put("time_remaining", remaining)
                .put("offline", minorAlert("offline", "今日游戏时间已用完", untilTomorrow))
                .put("countdown", countdown)
                .put("pop_config", new JSONArray().put(notice)));
    }

    /** The under-age time dialog: the time until play is allowed again is counted down in its content. */
    private static JSONObject minorAlert(String id, String title, long untilAllowed) {
        return json("type", 1, "id", id, "title", title,
                "content", "根据国家防沉迷规定，距离下次可游戏还有%before_start%",
                "before_start", untilAllowed, "before_start_format", "%hour%时%min%分%sec%秒",
                "buttons", new JSONArray().put(json("name", "退出游戏", "func", "exit_game")));
    }

    private static JSONObject realNamePage() {
        return json("type", 3, "id", "smrz", "title", "根据国家规定，游戏用户需要实名认证",
                "label_name", "姓名", "label_idcard", "身份证号",
                "input_name_placeholder", "请输入真实姓名", "input_idcard_placeholder", "请输入身份证号码",
                "tips", "实名信息仅用于防沉迷认证",
                "buttons", new JSONArray().put(json("name", "提交", "func", "commit")),
                "link", json("name", "遇到问题", "url", "https://help.example/anti/feedback"),
                "aut_link", json("name", "外籍用户认证",
                        "url", "https://help.example/anti/foreign?uid=%s&token=%s&game=%s"),
                "switch_account_button", json("name", "切换账号", "func", "switch_account", "show", true),
                "law_content", json("content", "实名信息一经认证不可修改"));
    }

    private static JSONObject faceCard(String uid) {
        return json("type", 7, "id", "fv", "title", "该身份证号已被其他账号使用",
                "content", "请完成人脸识别，确认是本人操作",
                "icon", "face_detect", "link", json("name", "有疑问？", "url", "https://help.example/anti/face"),
                "btn_change_account", json("name", "切换账号", "func", "switch_account"),
                "buttons", new JSONArray().put(
                        json("name", "开始人脸识别", "func", "face_detect", "extra", "fv-" + uid)));
    }

    private static JSONObject reviewPage() {
        return json("type", 4, "id", "review", "title", "您的实名信息正在人工审核中，审核通过前暂不能进入游戏",
                "tips", "审核结果将在1-3个工作日内通知",
                "buttons", new JSONArray().put(json("name", "查看审核记录", "func", "review",
                        "url", "https://help.example/anti/review?uid=%s&token=%s&game=%s")),
                "switch_account_button", json("name", "切换账号", "func", "switch_account", "show", true));
    }

    private static JSONObject realName(Backend backend, Backend.Call call) {
        String name = unmask("zExv8", call.param("real_name"));
        String idCard = unmask("UPaGq", call.param("id_serial")).toUpperCase();
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,15}")) {
            return json("code", 201, "message", "请输入正确的姓名");
        }
        if (!validIdCard(idCard)) {
            return json("code", 202, "message", "身份证号码有误，请重新输入");
        }
        JSONObject user = backend.user(call.param("state"));
        if (null == user) {
            return json("code", 401, "message", "登录已失效，请重新登录");
        }
        boolean taken = record(state(backend), user.optString("uid"), name, idCard).disputed;
        return json("code", 200, "message", taken ? "该身份证号已被使用，请完成人脸识别" : "实名认证成功", "result", json("id_info",
                json("idcard_state", taken ? 2 : 1, "id_checked_real", !taken, "idcard_editable", false,
                        "validateState", taken ? 0 : 1)));
    }

    /** The masking of personal values in requests: the value's bytes XOR the field's key, in Base64. */
    static String unmask(String key, String masked) {
        byte[] data = Base64.getDecoder().decode(masked);
        byte[] mask = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= mask[i % mask.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** An 18-character ID number with a real birth date and a matching check character. */
    static boolean validIdCard(String id) {
        if (!id.matches("[1-9]\\d{16}[0-9X]")) {
            return false;
        }
        try {
            LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static JSONObject faceStatus(String key) {
        String[] texts;
        switch (key) {
            case "success":
                texts = new String[]{"人脸识别已通过", "感谢配合，祝您游戏愉快", "face_detect_success"};
                break;
            case "fail":
                texts = new String[]{"人脸识别未通过", "请确认是本人操作后重试", "face_detect_fail"};
                break;
            case "limit":
                texts = new String[]{"今日人脸识别次数已用完", "请明天再试", "face_detect"};
                break;
            case "maintain":
                texts = new String[]{"人脸识别维护中", "请稍后再试", "face_detect_maintain"};
                break;
            default:
                return json("code", 404, "message", "unknown key " + key);
        }
        return json("code", 200, "message", "success", "result", json("title", texts[0], "content", texts[1],
                "icon", texts[2], "link", json("name", "有疑问？", "url", "https://help.example/anti/face")));
    }

    private static JSONObject faceOrder(Backend backend, Backend.Call call) {
        State state = state(backend);
        String uid = call.param("uid");
        String orderNo = call.param("orderNo");
        if (state.facePassed.getOrDefault(uid, false)) {
            return json("code", 201, "message", "已通过人脸识别", "result", json("isSuccess", 1));
        }
        int tries = state.faceTries.merge(uid, 1, Integer::sum);
        if (tries > FACE_TRIES) {
            return json("code", 201, "message", "今日人脸识别次数已用完", "result", json("isSuccess", 0));
        }
        state.faceOrders.put(orderNo, uid);
        return json("code", 200, "message", "success", "result", json("faceId", "face-" + orderNo + "-" + tries,
                "agreementNo", orderNo, "openApiAppId", call.param("appid"), "openApiAppVersion", "1.0.0",
                "openApiNonce", "n" + tries, "openApiUserId", uid, "openApiSign", "sign-" + orderNo,
                "verifyMode", "GRADE", "keyLicence", "licence-" + call.param("appid")));
    }

    /** The face the SDK saw (its code 200) is held against the photo of the user's real-name identity. */
    private static JSONObject faceCheck(Backend backend, Backend.Call call) {
        State state = state(backend);
        String uid = call.param("uid");
        Identity identity = state.identities.get(uid);
        boolean passed = "200".equals(call.param("validity")) && null != identity;
        state.faceChecked.put(uid, passed);
        return json("code", 200, "message", "success", "result", json("isSuccess", passed ? 1 : 0,
                "liveRate", passed ? "99" : "0", "similarity", passed ? "92" : "0"));
    }

    private static JSONObject faceResult(Backend backend, Backend.Call call) {
        State state = state(backend);
        String uid = call.param("uid");
        if (!uid.equals(state.faceOrders.get(call.param("orderNo")))) {
            return json("code", 404, "message", "人脸识别订单不存在");
        }
        boolean passed = "1".equals(call.param("isSuccess")) && state.faceChecked.getOrDefault(uid, false);
        state.facePassed.put(uid, passed);
        Identity identity = state.identities.get(uid);
        if (passed && null != identity) {
            state.identities.put(uid, new Identity(identity.name, identity.idCard, false, identity.adult));
        }
        return passed ? json("code", 200, "message", "人脸识别通过") : json("code", 412, "message", "人脸识别未通过");
    }
}
