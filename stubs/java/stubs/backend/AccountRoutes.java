/*
 * Stand-in back end (see Backend): the accounts' requests. The web login page and its oauth callback, the login
 * check of a kept user, logout, the token exchanges of the game box and of the carriers' one-key logins (a carrier
 * stand-in's token names its number, as the carrier's gateway would tell it), the checks asked during a login
 * (SMS, slider, click and web captchas), the page that binds a phone after a login, the agreements and the account
 * labels. Users, codes, tokens and texts sent are kept in Accounts, under Backend.state; a test sets what a server
 * operator would (a pending agreement, a check asked of a user, the one-key switch) through its public fields and
 * methods.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class AccountRoutes {
    public static final String LOGIN_PAGE = "https://m.4399api.com/openapi/oauth-login.html";
    static final String LOGIN_PAGE_BACKUP = "https://ptlogin.4399.com/openapi/oauth-login.html";
    static final String CALLBACK = "https://m.4399api.com/openapi/oauth-callback.html";
    static final String ONEKEY = "https://m.api.example/onekey/sdk/android/v2.0/";
    static final String CAPTCHA = "https://m.gameapi.example/captcha/";
    private static final String LABELS = "/openapiv2/label-index.html";
    private static final Random RANDOM = new Random();

    private AccountRoutes() {
    }

    /** An account of the stand-in passport. */
    public static final class User {
        public final String uid;
        public final String name;
        final String password;
        public String phone = "";

        User(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }

        String state() {
            return "state-" + uid;
        }

        JSONObject toJson() {
            return json("uid", uid, "state", state(), "accessToken", "token-" + uid, "name", name,
                    "nick", "nick" + uid, "avatar", "", "accountType", phone.isEmpty() ? "4399" : "phone",
                    "greeting", "欢迎回来，" + name, "phoneBound", phone.isEmpty() ? 0 : 2);
        }
    }

    /**
     * What the accounts' requests left, and what the server's operator set. The users logged in are the back end's
     * (Backend.users, by login state), which the other areas' requests check.
     */
    public static final class Accounts {
        private final Backend backend;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, String> codes = new HashMap<>();
        final Map<String, String> refreshTokens = new HashMap<>();
        final Map<String, String> agreed = new HashMap<>();
        final Set<String> usedCarrierTokens = new HashSet<>();
        final Set<String> passes = new HashSet<>();
        final Map<String, int[]> puzzles = new HashMap<>();
        /** A check the next login of a user (by uid) has to pass: its type, as VerifyModel reads it. */
        public final Map<String, Integer> checks = new HashMap<>();
        /** The answer of each image captcha given, by captcha id, in order. */
        public final Map<String, String> captchas = new LinkedHashMap<>();
        /** The last code texted to each phone number. */
        public final Map<String, String> texts = new HashMap<>();
        /** The agreement every device has to accept before a login; null for none. */
        public String protocol;
        /** Whether the one-key login is switched on. */
        public boolean oneKey;
        /** Whether a user without a phone is asked to bind one after the login. */
        public boolean bindPhone;

        Accounts(Backend backend) {
            this.backend = backend;
        }

        /** The user of a name, registered with the password on the first login. */
        public synchronized User user(String name, String password) {
            for (User user : users.values()) {
                if (user.name.equals(name)) {
                    return user;
                }
            }
            User user = new User(String.valueOf(10001 + users.size()), name, password);
            users.put(user.uid, user);
            return user;
        }

        /** Signs a user in as the game box app does: its refresh token. */
        public synchronized String refreshToken(User user) {
            String token = "rt-" + UUID.randomUUID();
            refreshTokens.put(token, user.uid);
            return token;
        }

        /** Binds a phone number to a user, as an account the one-key login of that number offers. */
        public User bind(User user, String phone) {
            user.phone = phone;
            return user;
        }

        /** Ends a user's login on the server, as a login elsewhere or its expiry would. */
        public void expire(User user) {
            backend.users().remove(user.state());
        }

        synchronized List<User> byPhone(String phone) {
            List<User> found = new ArrayList<>();
            for (User user : users.values()) {
                if (user.phone.equals(phone)) {
                    found.add(user);
                }
            }
            return found;
        }
    }

    public static Accounts of(Backend backend) {
        return (Accounts) backend.state.computeIfAbsent("account", k -> new Accounts(backend));
    }

    static void install(Backend b) {
        b.on("/openapiv2/oauth.html", call -> oauth(b, call));
        b.on("/openapi/oauth-login.html", call -> loginPage(of(b), call));
        b.on("/openapi/oauth-callback.html", call -> {
            String uid = of(b).codes.get(call.param("code"));
            if (uid == null) {
                return json("code", 10004, "message", "授权码无效或已使用");
            }
            return login(of(b), of(b).users.get(uid), call, () -> of(b).codes.remove(call.param("code")));
        });
        b.on("/openapiv2/oauth-getinfobyrefresh.html", call -> {
            String uid = of(b).refreshTokens.get(call.param("refresh_token"));
            if (uid == null) {
                return json("code", 10002, "message", "登录已过期，请重新登录");
            }
            return login(of(b), of(b).users.get(uid), call, () -> { });
        });
        b.on("/openapiv2/oauth-out.html", call -> {
            b.users().remove(call.param("state"));
            return json("code", 200, "message", "已退出");
        });
        b.on("/open/site/pages/phone.html", call -> bindPage(of(b), call));
        labels(b);
        protocols(b);
        oneKey(b);
        captchas(b);
    }

    private static String device(Backend.Call call) {
        return call.param("device", call.param("env"));
    }

    /** The login check of a kept user: the user logged in under the state sent, else the login pages. */
    private static Object oauth(Backend backend, Backend.Call call) throws Exception {
        JSONObject user = backend.user(call.param("state"));
        if (user != null) {
            return json("code", 100, "message", "success", "result", user);
        }
        String page = LOGIN_PAGE + "?usernames=" + URLEncoder.encode(call.param("usernames"), "UTF-8");
        return json("code", 607, "message", "请登录", "result", json("login_url", page,
                "login_url_backup", page.replace(LOGIN_PAGE, LOGIN_PAGE_BACKUP),
                "login_url_phone", page + "&type=phone", "login_url_backup_phone", page + "&type=phone"));
    }

    /** The web login page: a form of name and password, with the names logged in before offered. */
    private static Object loginPage(Accounts accounts, Backend.Call call) {
        if (!"POST".equals(call.method)) {
            StringBuilder names = new StringBuilder();
            for (String name : call.param("usernames").split(",")) {
                names.append("<option value=\"").append(name).append("\">");
            }
            return "<html><body><form method=\"post\"><input name=\"username\" list=\"history\">"
                    + "<datalist id=\"history\">" + names + "</datalist><input name=\"password\" type=\"password\">"
                    + "<button>登录</button></form></body></html>";
        }
        User user = call.param("username").isEmpty() ? null : accounts.user(call.param("username"), call.param("password"));
        if (user == null || !user.password.equals(call.param("password"))) {
            return "<html><body><p>账号或密码错误</p></body></html>";
        }
        String code = UUID.randomUUID().toString();
        accounts.codes.put(code, user.uid);
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + CALLBACK + "?code=" + code
                + "\"></head></html>";
    }

    /**
     * The answer of a login: the user, unless a check is asked of it that the request's captcha has not passed;
     * a user without a phone may be asked to bind one.
     */
    private static Object login(Accounts accounts, User user, Backend.Call call, Runnable done) throws Exception {
        Integer check = accounts.checks.get(user.uid);
        if (check != null && !passed(accounts, call.param("captcha"))) {
            JSONObject result = json("type", check, "url", checkUrl(check), "ab_id", "sdk-login",
                    "title", "账号存在风险，请验证", "user", user.toJson(),
                    "buttons", new JSONArray().put(json("name", "退出游戏", "func", "kill_process")));
            return json("code", 101, "message", "账号存在风险，请完成验证", "result", result);
        }
        accounts.checks.remove(user.uid);
        done.run();
        accounts.backend.users().put(user.state(), user.toJson());
        JSONObject answer = json("code", 100, "message", "登录成功", "result", user.toJson());
        if (accounts.bindPhone && user.phone.isEmpty()) {
            answer.put("connects", json("event", json("type", "redirect", "title", "绑定手机",
                    "url", json("type", "phone", "value", "https://m.4399api.com/open/site/pages/phone.html#/oauthPage2?token="
                            + user.uid))));
        }
        return answer;
    }

    /**
     * The page that binds a phone to the user of the token in its address (after '#', read by its script): the number
     * gets a texted code, and the code binds it; the page then tells the SDK through its bridge (2: bound).
     */
    private static String bindPage(Accounts accounts, Backend.Call call) {
        User user = accounts.users.get(call.param("token"));
        String phone = call.param("phone").matches("\\d{11}") ? call.param("phone") : "";
        String note = "";
        if ("POST".equals(call.method) && (user == null || phone.isEmpty())) {
            note = "手机号码有误";
        } else if (!call.param("send").isEmpty()) {
            accounts.texts.put(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
            note = "验证码已发送";
        } else if ("POST".equals(call.method) && !call.param("code").equals(accounts.texts.get(phone))) {
            note = "验证码错误";
        } else if ("POST".equals(call.method)) {
            accounts.texts.remove(phone);
            accounts.bind(user, phone);
            accounts.backend.users().replace(user.state(), user.toJson());
            return "<html><body><p>绑定成功</p><script>bindPhoneCallback.onResult(2, \"绑定成功\")</script></body></html>";
        }
        return "<html><body><p>" + note + "</p><form method=\"post\"><input type=\"hidden\" name=\"token\" value=\""
                + (user == null ? "" : user.uid) + "\"><input name=\"phone\" value=\"" + phone + "\">"
                + "<button name=\"send\" value=\"1\">发送验证码</button><input name=\"code\"><button>绑定</button></form>"
                + "<script>var t = document.forms[0].token; t.value = t.value || location.hash.split('token=')[1]"
                + "</script></body></html>";
    }

    private static String checkUrl(int type) {
        return type == 2 ? CAPTCHA + "jigsaw.html?refer=sdk" : type == 3 ? CAPTCHA + "click.html?refer=sdk"
                : type == 4 ? "https://m.4399api.com/openapi/sm-captcha.html" : "";
    }

    /** Whether a check's values (the "captcha" JSON) are ones this server gave for a passed check. */
    private static boolean passed(Accounts accounts, String captcha) throws Exception {
        if (captcha.isEmpty()) {
            return false;
        }
        JSONObject values = new JSONObject(captcha);
        String pass = "1".equals(values.optString("type"))
                ? "sms:" + values.optString("phone") + ":" + values.optString("sms_code")
                : "2".equals(values.optString("type")) ? "sm:" + values.optString("rid")
                : "token:" + values.optString("v_token");
        return accounts.passes.remove(pass);
    }

    private static void labels(Backend b) {
        b.on(LABELS, "key", "sdk_login_window", call -> {
            Accounts accounts = of(b);
            if (accounts.protocol == null || accounts.protocol.equals(accounts.agreed.get(device(call)))) {
                return json("code", 200, "message", "success", "result", "");
            }
            return json("code", 200, "message", "success", "result", json("title", "用户协议更新",
                    "content", "请阅读并同意<a href=\"https://m.4399api.com/openapi/protocol.html\">《用户协议》</a>",
                    "tips", "", "read", "我已阅读",
                    "btn_ok", json("name", "同意", "func", "ok"), "btn_cancel", json("name", "不同意", "func", "cancel")));
        });
        b.on(LABELS, "key", "sdk_third_login_swith", call -> json("code", 200, "message", "success",
                "result", json("func_switch", of(b).oneKey ? 1 : 0)));
        b.on(LABELS, "key", "sdk_captcha_sms", call -> json("code", 200, "message", "success",
                "result", json("tips", "请输入绑定的手机号，获取短信验证码")));
    }

    private static void protocols(Backend b) {
        b.on("/openapiv2/protocol-notice.html", call -> {
            Accounts accounts = of(b);
            if (accounts.protocol == null || accounts.protocol.equals(call.param("protocol"))) {
                return json("code", 200, "message", "success", "result", "");
            }
            return json("code", 200, "message", "success", "result", json("title", "用户协议更新",
                    "content", "请阅读并同意新的《用户协议》", "read", "我已阅读", "buttons", new JSONArray()
                            .put(json("name", "不同意", "func", "cancel")).put(json("name", "同意", "func", "ok"))));
        });
        b.on("/openapiv2/protocol-agree.html", call -> {
            of(b).agreed.put(device(call), call.param("protocol"));
            return json("code", 200, "message", "success");
        });
    }

    private static void oneKey(Backend b) {
        b.on("/openapiv2/oauth-oneKeyEnter.html", call -> json("code", 200, "message", "success", "result",
                json("buttons", new JSONArray().put(json("name", "其他方式登录", "url", LOGIN_PAGE))
                                .put(json("name", "切换账号", "url", "")),
                        "privacies", new JSONArray().put(json("name", "用户协议",
                                "url", "https://m.4399api.com/openapi/protocol.html")),
                        "agreement_checked", 1, "pre_protocol", "同意%1$s《运营商认证服务条款》")));
        b.on("/onekey/sdk/android/v2.0/passport-config.html", call -> {
            if (!call.param("sign").equals(md5(call.param("clientId") + call.param("packageName")))) {
                return json("code", 10001, "message", "签名错误");
            }
            return json("code", 100, "message", "success", "result", json("expire", 3600,
                    "cm", json("app_id", "300011", "app_key", "cm-key", "api", ONEKEY + "cm-login.html"),
                    "ct", json("app_key", "ct-key", "app_secret", "ct-secret", "api", ONEKEY + "ct-login.html"),
                    "cu", json("app_key", "cu-key", "public_key", "cu-public-key", "api", ONEKEY + "cu-login.html",
                            "newer_check", new JSONArray()),
                    "services", json("mobile", new JSONArray().put("CmMobile"),
                            "unicom", new JSONArray().put("CuUnicom"), "telecom", new JSONArray().put("CtTelecom"))));
        });
        b.on("/onekey/sdk/android/v2.0/newer-check.html", call -> json("code", 100, "message", "success",
                "result", json("newer", of(b).byPhone(number(call.param("accessCode"))).isEmpty() ? 1 : 0)));
        b.on("/onekey/sdk/android/v2.0/cm-login.html", call -> exchange(of(b), call, call.param("accessToken"),
                call.param("accessToken")));
        b.on("/onekey/sdk/android/v2.0/cu-login.html", call -> exchange(of(b), call, call.param("accessToken"),
                call.param("accessToken")));
        b.on("/onekey/sdk/android/v2.0/ct-login.html", call -> exchange(of(b), call, call.param("accessCode"),
                call.param("accessCode") + call.param("authCode")));
    }

    /** The number a carrier stand-in's token was given for (see its stand-in). */
    private static String number(String token) {
        return token.substring(token.lastIndexOf('.') + 1);
    }

    /**
     * A carrier's token traded for the account of its number: a new number gets a new account; a number with
     * several accounts gets their list, unless the request names one of them.
     */
    private static Object exchange(Accounts accounts, Backend.Call call, String token, String signed) throws Exception {
        String sign = md5(signed + call.param("clientId") + call.param("packageName") + call.param("service")
                + call.param("username"));
        if (!sign.equals(call.param("sign"))) {
            return json("code", 10001, "message", "签名错误");
        }
        if (!token.contains(".") || accounts.usedCarrierTokens.contains(token)) {
            return json("code", 10003, "message", "取号失败，请重试");
        }
        String phone = number(token);
        String masked = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        List<User> users = accounts.byPhone(phone);
        User user = null;
        for (User u : users) {
            if (u.name.equals(call.param("username"))) {
                user = u;
            }
        }
        if (users.isEmpty()) {
            user = accounts.bind(accounts.user("m" + phone, ""), phone);
        } else if (user == null && users.size() == 1) {
            user = users.get(0);
        } else if (user == null) {
            JSONArray list = new JSONArray();
            for (User u : users) {
                list.put(json("uid", u.uid, "username", u.name, "nick", "nick" + u.uid, "loginTime", "", "sface", ""));
            }
            return json("code", 100001, "message", "该手机号绑定了多个账号", "result", json("phone", masked, "data", list));
        }
        accounts.usedCarrierTokens.add(token);
        return json("code", 100, "message", "success", "result", json("uid", user.uid, "accessToken", "token-" + user.uid,
                "refreshToken", accounts.refreshToken(user), "register", users.isEmpty() ? 1 : 0, "phone", masked));
    }

    private static void captchas(Backend b) {
        // The SMS check: the number asked first, then an image captcha before the text is sent.
        b.on("/openapiv2/oauth-captcha.html", call -> {
            if (call.params.containsKey("phone")) {
                return phone(call).length() == 11 ? json("code", 200, "message", "请输入图形验证码")
                        : json("code", 10211, "message", "手机号码有误", "result", json("config", json("content", "手机号码有误",
                        "buttons", new JSONArray().put(json("name", "确定")))));
            }
            String answer = String.valueOf(1000 + RANDOM.nextInt(9000));
            String id = UUID.randomUUID().toString();
            of(b).captchas.put(id, answer);
            return json("code", 200, "message", "success", "result", json("captcha_id", id,
                    "image", png(100, 40, 0xFFDDEEFF, answer)));
        });
        b.on("/openapiv2/oauth-smPhoneSms.html", call -> {
            if (phone(call).length() != 11) {
                return json("code", 10211, "message", "手机号码有误");
            }
            String answer = of(b).captchas.remove(call.param("captcha_id"));
            if (answer == null || !answer.equals(call.param("captcha_code"))) {
                return json("code", 10212, "message", "图形验证码错误");
            }
            of(b).texts.put(phone(call), String.valueOf(100000 + RANDOM.nextInt(900000)));
            return json("code", 200, "message", "验证码已发送");
        });
        b.on("/openapiv2/oauth-doPhoneValidate.html", call -> {
            String sent = of(b).texts.get(phone(call));
            if (sent == null || !sent.equals(call.param("sms_code"))) {
                return json("code", 10213, "message", "短信验证码错误");
            }
            of(b).texts.remove(phone(call));
            of(b).passes.add("sms:" + phone(call) + ":" + sent);
            return json("code", 200, "message", "验证成功");
        });
        // The slider: a picture of three stacked copies (the code keeps the top one, drawn at the box's height) with a
        // gap, and the piece as a strip of a copy's height. A copy is 544 wide, the frame the code reports the piece's
        // place in, at the box's 3:2: a piece laid over the gap sends the gap's x.
        b.on("/captcha/jigsaw.html", call -> {
            int x = 90 + RANDOM.nextInt(400);
            int y = 40 + RANDOM.nextInt(240);
            String id = UUID.randomUUID().toString();
            of(b).puzzles.put(id, new int[]{x});
            return json("code", 100, "message", "success", "captchaId", id,
                    "img", png(544, 3 * 363, 0xFFDDEEFF, null, 0xFF555555, x, y, 45),
                    "img2", png(45, 363, 0, null, 0xFFFF9933, 0, y, 45));
        });
        b.on("/captcha/jigsaw-check.html", call -> {
            int[] puzzle = of(b).puzzles.remove(call.param("captchaId"));
            JSONObject moved = new JSONObject(aes(call.param("v")));
            return puzzle != null && Math.abs(moved.optInt("x") - puzzle[0]) <= 6 ? pass(of(b))
                    : json("code", 101, "message", "验证失败，请重试");
        });
        // The click check: three dots to tap in the order named, drawn in the 544 x 306 frame the code reports taps in.
        b.on("/captcha/click.html", call -> {
            int[] marks = new int[6];
            for (int i = 0; i < 3; i++) {
                marks[2 * i] = 40 + 170 * i + RANDOM.nextInt(120);
                marks[2 * i + 1] = 40 + RANDOM.nextInt(226);
            }
            String id = UUID.randomUUID().toString();
            of(b).puzzles.put(id, marks);
            return json("code", 100, "message", "success", "captchaId", id, "text", "红点、绿点、蓝点",
                    "img", png(544, 306, 0xFFDDEEFF, null, 0xFFE53935, marks[0], marks[1], -24,
                            0xFF43A047, marks[2], marks[3], -24, 0xFF1E88E5, marks[4], marks[5], -24));
        });
        b.on("/captcha/click-check.html", call -> {
            int[] marks = of(b).puzzles.remove(call.param("captchaId"));
            JSONArray clicks = new JSONObject(call.param("v")).optJSONArray("c");
            boolean hit = marks != null && clicks != null && clicks.length() == 3;
            for (int i = 0; hit && i < 3; i++) {
                JSONObject c = clicks.optJSONObject(i);
                hit = Math.abs(c.optInt("x") - marks[2 * i]) <= 20 && Math.abs(c.optInt("y") - marks[2 * i + 1]) <= 20;
            }
            return hit ? pass(of(b)) : json("code", 101, "message", "验证失败，请重试");
        });
        // The web check: its page hands the SDK the id of the pass it got from this server.
        b.on("/openapi/sm-captcha.html", call -> "<html><body><button onclick=\"fetch('/openapi/sm-check.html')"
                + ".then(r=>r.json()).then(j=>SmJsInterface.onSuccess(JSON.stringify({pass:true,rid:j.rid})))\">"
                + "点击完成验证</button></body></html>");
        b.on("/openapi/sm-check.html", call -> {
            String rid = UUID.randomUUID().toString();
            of(b).passes.add("sm:" + rid);
            return json("code", 100, "message", "success", "rid", rid);
        });
    }

    private static JSONObject pass(Accounts accounts) {
        String token = UUID.randomUUID().toString();
        accounts.passes.add("token:" + token);
        return json("code", 100, "message", "验证通过", "token", token);
    }

    /** A phone number as the code sends it: XOR with the field's key, in Base64 (ApiHelper.encodeParam). */
    private static String phone(Backend.Call call) {
        byte[] data = Base64.getDecoder().decode(call.param("phone"));
        byte[] key = "TiXOU".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The slider's position as the code sends it (JigsawPresenter's AES). */
    private static String aes(String value) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_AES_KEY_SEED".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("79c83220d9974edf".getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    /**
     * A PNG in Base64 of this size and ground (0: transparent): the text of an image captcha, and shapes given as
     * {colour, x, y, side}, a square at x, y or, with a negative side, a dot of that diameter centred there.
     */
    private static String png(int width, int height, int ground, String text, int... shapes) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(ground, true));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x3366CC));
        if (text != null) {
            g.drawString(text, 20, 26);
        }
        for (int i = 0; i + 3 < shapes.length; i += 4) {
            g.setColor(new Color(shapes[i], true));
            int side = Math.abs(shapes[i + 3]);
            if (shapes[i + 3] > 0) {
                g.fillRect(shapes[i + 1], shapes[i + 2], side, side);
            } else {
                g.fillOval(shapes[i + 1] - side / 2, shapes[i + 2] - side / 2, side, side);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
