/*
 * Stand-in back end (see Backend): the billing service and the coupons of a recharge. It gives the game's pay config
 * and channels, checks the precheck and the order that the SDK signs, creates orders and answers their status. An
 * order stays unpaid unless a test marks it paid (markPaid); a balance exchange or a coupon that covers the order is
 * paid only from a balance or a coupon that a test gave the user (setBalance, addCoupon). Users are the ones the back
 * end signed in, known by the login state the SDK sends; the uid that goes with a state is learnt from the balance
 * request where a request carries only the uid.
 */
package stubs.backend;

import static stubs.backend.Backend.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PayRoutes {
    public static final String PAY_API = "/sdk_pay_notify.php";
    public static final String DEPARTMENT_API = "/sdk_pay_department.php";
    public static final String GAME_UNION = "u120001";
    public static final String SIGN_KEY = "k7Fq2";

    private PayRoutes() {
    }

    /** What the billing service holds. */
    static final class State {
        final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
        final Set<String> paid = ConcurrentHashMap.newKeySet();
        final Map<String, Integer> balances = new ConcurrentHashMap<>();
        final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<>();
        final Map<String, String> stateOfUid = new ConcurrentHashMap<>();
        final Set<String> maintained = ConcurrentHashMap.newKeySet();
        /** Order numbers are never given twice, not even after a reset: the device's order history outlives it. */
        static final AtomicInteger SERIAL = new AtomicInteger(1000);
        volatile boolean cloudGame;
    }

    static State state(Backend backend) {
        return (State) backend.state.computeIfAbsent("pay", k -> new State());
    }

    /** The user has paid the order (by the page, the app or the card that the test stands for). */
    public static void markPaid(Backend backend, String payId) {
        state(backend).paid.add(payId);
    }

    public static void setBalance(Backend backend, String userState, int youbi) {
        state(backend).balances.put(userState, youbi);
    }

    /**
     * Gives the user a coupon: id, name, quota, min_recharge, and optionally icon_title, icon_type, receivable: 1 (it
     * waits in the coupon list to be received) or popup: 1 (the popup after the next login issues it).
     */
    public static void addCoupon(Backend backend, String userState, JSONObject coupon) {
        state(backend).coupons.computeIfAbsent(userState, k -> new ArrayList<>()).add(coupon);
    }

    /** The channel is under maintenance from now on. */
    public static void maintain(Backend backend, String channelId) {
        state(backend).maintained.add(channelId);
    }

    /** The game runs in the cloud: the precheck sends its orders to the game box. */
    public static void playInCloud(Backend backend) {
        state(backend).cloudGame = true;
    }

    static void install(Backend backend) {
        backend.on("/openapiv2/conf.html", "func", "pay", call -> json("code", 200,
                "message", "success", "result", json("game_union", GAME_UNION, "sign_key", SIGN_KEY,
                        "department_api", "https://pay.sdk-vendor.example" + DEPARTMENT_API,
                        "coupon_url", "https://m.api-host.example/openapiv2/pay-couponSelect.html",
                        "currency_name", "元宝", "currency_rate", 10, "bz_test", 0)));
        backend.on("/openapiv2/pay-index.html", call -> precheck(backend, call));
        backend.on(PAY_API, call -> payApi(backend, call));
        backend.on(DEPARTMENT_API, call -> json("stat", "fail", "msg", "不在白名单中"));
        backend.on("/openapiv2/pay-coupon.html", call -> couponsFor(backend, call));
        backend.on("/openapiv2/pay-info.html", call -> payInfo(backend, call));
        backend.on("/openapiv2/gbcoupon-lock.html", call -> lockCoupon(backend, call));
        backend.on("/openapiv2/gbcoupon-unlock.html", call -> unlockCoupon(backend, call));
        backend.on("/openapiv2/pay-tips.html", call -> json("code", 200, "message", "success", "result",
                json("html", "", "tips", state(backend).paid.contains(call.param("porder")) ? "" : "订单尚未支付，如已付款请稍候查询")));
        backend.on("/openapiv2/pay-followUp.html", call -> followUp(call));
        backend.on("/openapiv2/pay-faq.html", call -> "<html><body>充值常见问题</body></html>");
        // The pay pages of an order. The web one asks the SDK to check the order when the player says it is paid (it
        // stays unpaid unless a test marked it); the WeChat one hands the order to the WeChat app.
        backend.on("/sdk_pay_page.php", call -> {
            JSONObject order = state(backend).orders.get(call.param("porder"));
            return order == null ? "<html><body>订单不存在</body></html>" : "<html><body><p>订单" + order.getString("order")
                    + "，应付" + order.getInt("pay_money") + "元</p><a href=\"" + PAY_API + "?ac=display&porder="
                    + order.getString("order") + "\">我已支付</a></body></html>";
        });
        backend.on("/wxpay.html", call -> "<html><head><meta http-equiv=\"refresh\" content=\"0;"
                + "url=weixin://dl/business/?porder=" + URLEncoder.encode(call.param("porder"), "UTF-8")
                + "\"></head><body>正在打开微信</body></html>");
        backend.on("/openapiv2/gbcoupon-get.html", call -> receiveCoupon(backend, call));
        backend.on("/openapiv2/gbcoupon-popup.html", call -> popups(backend, call));
        backend.on("/openapiv2/gbcoupon-delay.html", call -> json("code", 200, "message", "success", "result",
                json("time", 0)));
        backend.on("/openapiv2/boxVip-notice.html", call -> vipNotice(backend, call));
        backend.on("/openapiv2/boxVip-read.html", call -> json("code", 200, "message", "success"));
        backend.on("/openapiv2/label-index.html", "key", "sdk_pay_vip_notice", call -> json("code", 200,
                "message", "success", "result", json("cycle", "5,30")));
    }

    /** What follows a paid order: the VIP growth it brings, ten points a yuan. */
    private static JSONObject followUp(Backend.Call call) {
        int points = Integer.parseInt(call.param("money", "0")) * 10;
        return json("code", 200, "message", "success", "result", json("vip", json("title", "VIP成长值+" + points,
                "content", "订单" + call.param("mark") + "已到账", "score", points, "nextScore", 1000)));
    }

    /**
     * The precheck of an order: the user of the login state, the sign made with the config's key over the order and
     * that user, and the order's limits.
     */
    private static JSONObject precheck(Backend backend, Backend.Call call) throws Exception {
        int money = Integer.parseInt(call.param("pay_money", "0"));
        JSONObject user = backend.user(call.param("state"));
        if (user == null || !user.optString("accessToken").equals(call.param("token"))) {
            return json("code", 607, "message", "登录已失效，请重新登录");
        }
        String sign = md5(base64(SIGN_KEY + "77" + call.param("pay_money") + call.param("mark") + user.optString("uid")
                + URLEncoder.encode(user.optString("name"), "UTF-8") + call.param("token"))).substring(8, 24);
        if (!sign.equals(call.param("sdk_sign"))) {
            return json("code", 11301, "message", "签名错误");
        }
        if (money < 1 || money > 50000 || call.param("mark").isEmpty()) {
            return json("code", 11302, "message", "订单参数错误");
        }
        return json("code", 200, "message", "success", "result", json("yun_game", state(backend).cloudGame ? 1 : 0));
    }

    private static Object payApi(Backend backend, Backend.Call call) throws Exception {
        State state = state(backend);
        switch (call.param("ac")) {
            case "payconfig":
                return payConfig(state);
            case "balance":
                state.stateOfUid.put(call.param("uid"), call.param("state"));
                return json("balance", state.balances.getOrDefault(call.param("state"), 0));
            case "display": {
                // An order is known once created here, or once a test says it was paid.
                String payId = call.param("porder");
                if (!state.orders.containsKey(payId) && !state.paid.contains(payId)) {
                    return json("stat", "error", "error", "订单不存在");
                }
                String paid = state.paid.contains(payId) ? "1" : "0";
                return json("stat", "success", "order", payId, "order_stat", paid, "upstat", paid);
            }
            case "api":
            case "coupon":
            case "exchange":
                return submit(state, call);
            default:
                return json("stat", "error", "msg", "未知的请求");
        }
    }

    private static JSONObject payConfig(State state) throws Exception {
        JSONObject channels = new JSONObject();
        channels.put("0", channel(state, "0", "游币", 1, 1, "1-50000"));
        channels.put("126", channel(state, "126", "网页支付", 2, 1, "1-50000"));
        channels.put("54", channel(state, "54", "微信支付", 3, 1, "1-50000"));
        channels.put("39", channel(state, "39", "QQ钱包", 4, 1, "1-50000"));
        channels.put("55", channel(state, "55", "微信小程序支付", 5, 1, "1-50000"));
        channels.put("77", channel(state, "77", "收银台", 6, 1, "1-50000"));
        channels.put("136", channel(state, "136", "网银支付", 7, 1, "1-50000"));
        channels.put("222", channel(state, "222", "游戏点卡", 8, 0, "10,30,50,100"));
        channels.put("160", channel(state, "160", "充值卡", 9, 0, "10,30,50,100"));
        return json("code", 200, "message", "success", "pay_config", channels, "perm_num", 3);
    }

    private static JSONObject channel(State state, String id, String name, int rank, int coupon, String money) {
        return json("name", name, "icon", "https://pay.example/icon/" + id + ".png", "rank", rank, "order", rank,
                "maintain", state.maintained.contains(id) ? 1 : 0, "coupon", coupon, "money", money);
    }

    /**
     * The coupons the user holds for an order of the money: usable when not locked to an order and the money reaches
     * the threshold; usable ones first, the biggest first.
     */
    private static JSONObject couponsFor(Backend backend, Backend.Call call) throws Exception {
        int money = Integer.parseInt(call.param("money", "0"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : coupons(backend, call.param("state"))) {
            boolean usable = !c.has("order") && money >= c.getInt("min_recharge");
            list.add(new JSONObject(c.toString()).put("useable", usable ? 1 : 0));
        }
        list.sort((a, b) -> a.optInt("useable") != b.optInt("useable") ? b.optInt("useable") - a.optInt("useable")
                : b.optInt("quota") - a.optInt("quota"));
        return json("code", 200, "message", "success", "result", json("coupons", new JSONArray(list)));
    }

    /** The coupons the user holds. */
    private static List<JSONObject> coupons(Backend backend, String userState) {
        List<JSONObject> held = new ArrayList<>();
        for (JSONObject c : state(backend).coupons.getOrDefault(userState, new ArrayList<>())) {
            if (c.optInt("receivable") != 1 && c.optInt("popup") != 1) {
                held.add(c);
            }
        }
        return held;
    }

    private static JSONObject findCoupon(State state, String userState, String id) throws Exception {
        for (Map.Entry<String, List<JSONObject>> e : state.coupons.entrySet()) {
            if (userState != null && !userState.equals(e.getKey())) {
                continue;
            }
            for (JSONObject c : e.getValue()) {
                if (c.getString("id").equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * The VIP level the user reached by paying: 1000 growth points (100 yuan paid) make VIP2; no notice before.
     */
    private static JSONObject vipNotice(Backend backend, Backend.Call call) throws Exception {
        JSONObject user = backend.user(call.param("state"));
        int paid = 0;
        State state = state(backend);
        for (JSONObject order : state.orders.values()) {
            if (user != null && order.getString("uid").equals(user.getString("uid")) && state.paid.contains(order.getString("order"))) {
                paid += order.getInt("pay_money");
            }
        }
        if (paid < 100) {
            return json("code", 10601, "message", "没有新的VIP通知");
        }
        return json("code", 200, "message", "success", "result", json("title", "恭喜升级VIP2", "tips", "累计充值" + paid + "元",
                "content", new JSONArray().put(json("icon", "https://pay.example/vip/service.png", "title", "专属客服"))
                        .put(json("icon", "https://pay.example/vip/gift.png", "title", "升级礼包", "corner_mark", "新")),
                "button", json("name", "我知道了", "url", "")));
    }

    /** Receives a coupon the user was offered; one received already is refused. */
    private static JSONObject receiveCoupon(Backend backend, Backend.Call call) throws Exception {
        JSONObject coupon = findCoupon(state(backend), call.param("state"), call.param("cid"));
        if (coupon == null) {
            return json("code", 11803, "message", "优惠券已领完");
        }
        if (coupon.optInt("receivable") != 1) {
            return json("code", 11804, "message", "已领取过该优惠券");
        }
        coupon.remove("receivable");
        return json("code", 200, "message", "领取成功");
    }

    /**
     * The coupon popups after login: the coupons issued to the user (those a test gave with "popup": 1; not the ones
     * waiting in the coupon list) are given now and shown in one popup of type 3 ("new coupons"), whose button closes
     * it ("close_get"), or says "use" once the game shows the coupon area. No popup when none were issued.
     */
    private static JSONObject popups(Backend backend, Backend.Call call) throws Exception {
        JSONArray offered = new JSONArray();
        for (JSONObject c : state(backend).coupons.getOrDefault(call.param("state"), new ArrayList<>())) {
            if (c.optInt("popup") == 1) {
                offered.put(json("coupon_ids", new JSONArray().put(c.getString("id")), "name", c.getString("name"),
                        "quota", c.getInt("quota"), "type", 1, "status", 1, "button", "领取"));
                c.remove("popup");
            }
        }
        if (offered.length() == 0) {
            return json("code", 10602, "message", "没有弹窗");
        }
        JSONObject config = json("title", new JSONArray().put("新到").put(offered.length() + "张优惠券"),
                "buttons", new JSONArray().put(json("name", "立即领取", "func", "close_get")),
                "buttons_use", new JSONArray().put(json("name", "去使用")), "btn_x", json());
        return json("code", 200, "message", "success", "result", json("0", json("type", 3, "get_type", 0,
                "config", config, "coupons", offered)));
    }

    /**
     * The user's VIP level and what the order would bring (ten growth points a yuan), the coupons still to receive
     * (those a test gave with "receivable": 1), and the words that ask a user leaving the pay screen to stay.
     */
    private static JSONObject payInfo(Backend backend, Backend.Call call) throws Exception {
        int receivable = 0;
        for (JSONObject c : state(backend).coupons.getOrDefault(call.param("state"), new ArrayList<>())) {
            receivable += c.optInt("receivable") == 1 ? 1 : 0;
        }
        int points = Integer.parseInt(call.param("money", "0")) * 10;
        return json("code", 200, "message", "success", "result", json("vipLevel", "1",
                "vipInfo", json("level", 1, "text", "本次充值可得" + points + "成长值", "show", 1, "nextLevel", 2,
                        "needScore", 1000, "score", 0),
                "receivable", json("tip", receivable > 0 ? receivable + "张" : "", "key", "pay"),
                "interrupt", json("title", "确定放弃本次充值吗？", "content", "完成充值可得" + points + "成长值",
                        "buttons", new JSONArray().put(json("name", "放弃")).put(json("name", "继续充值")),
                        "link", json("name", "了解VIP特权", "url", "https://m.api-host.example/openapiv2/pay-vip.html"))));
    }

    /** Locks the coupon to the order mark; the order then goes by the mark the coupon service gives. */
    private static JSONObject lockCoupon(Backend backend, Backend.Call call) throws Exception {
        JSONObject coupon = findCoupon(state(backend), call.param("state"), call.param("cid"));
        int money = Integer.parseInt(call.param("money", "0"));
        if (coupon == null || coupon.has("order")) {
            return json("code", 11801, "message", "优惠券不可用");
        }
        if (money < coupon.getInt("min_recharge")) {
            return json("code", 11802, "message", "未达到优惠券使用门槛");
        }
        String mark = call.param("mark") + "-c" + coupon.getString("id");
        coupon.put("order", mark);
        return json("code", 200, "message", "success", "result", json("mark", mark));
    }

    private static JSONObject unlockCoupon(Backend backend, Backend.Call call) throws Exception {
        JSONObject coupon = findCoupon(state(backend), call.param("state"), call.param("cid"));
        if (coupon != null && coupon.has("order") && !"0".equals(call.param("status"))) {
            coupon.remove("order");
        }
        return json("code", 200, "message", "success");
    }

    /**
     * An order of the pay api: its sign must match the values sent, a coupon must be the user's, a mark already
     * paid is refused. ac=api leaves the order unpaid; ac=coupon pays it from a coupon that covers it, ac=exchange
     * from the user's balance.
     */
    private static JSONObject submit(State state, Backend.Call call) throws Exception {
        String sign = md5(base64(call.param("game_union") + call.param("pay_type") + call.param("pay_money")
                + call.param("mark") + call.param("uid") + URLEncoder.encode(call.param("uname"), "UTF-8")
                + call.param("token"))).substring(8, 24);
        if (!sign.equals(call.param("sdk_sign")) || !GAME_UNION.equals(call.param("game_union"))) {
            return json("stat", "error", "msg", "签名错误");
        }
        for (JSONObject order : state.orders.values()) {
            if (order.getString("cp_mark").equals(call.param("cp_mark")) && state.paid.contains(order.getString("order"))) {
                return json("stat", "mark_repeat", "msg", "订单号重复");
            }
        }
        String userState = state.stateOfUid.get(call.param("uid"));
        int money = Integer.parseInt(call.param("pay_money"));
        JSONObject coupon = null;
        if (!call.param("coupon_id").isEmpty()) {
            coupon = findCoupon(state, userState, call.param("coupon_id"));
            if (coupon == null || !call.param("mark").equals(coupon.optString("order"))) {
                return json("stat", "error", "msg", "优惠券不可用");
            }
        }
        String payId = "P" + State.SERIAL.incrementAndGet();
        JSONObject order = json("order", payId, "cp_mark", call.param("cp_mark"), "mark", call.param("mark"),
                "pay_type", call.param("pay_type"), "pay_money", money, "uid", call.param("uid"));
        switch (call.param("ac")) {
            case "coupon":
                int total = Integer.parseInt(call.param("use_money", "0"));
                if (coupon == null || coupon.getInt("quota") < total) {
                    return json("stat", "error", "msg", "优惠券不足以支付该订单");
                }
                state.orders.put(payId, order);
                state.paid.add(payId);
                return json("stat", "success", "order", payId);
            case "exchange":
                int balance = userState == null ? 0 : state.balances.getOrDefault(userState, 0);
                if (balance < money) {
                    return json("stat", "error", "msg", "游币余额不足");
                }
                state.balances.put(userState, balance - money);
                state.orders.put(payId, order);
                state.paid.add(payId);
                return json("stat", "success", "ordernum", payId, "upstat", "1");
            default:
                state.orders.put(payId, order);
                String url = "https://pay.sdk-vendor.example/sdk_pay_page.php?porder=" + payId;
                if ("54".equals(call.param("pay_type"))) {
                    url = "https://pay.example/wxpay.html?porder=" + payId;
                } else if ("55".equals(call.param("pay_type"))) {
                    url = "weixin://dl/business/?porder=" + payId;
                } else if ("39".equals(call.param("pay_type"))) {
                    url = "mqqapi://forward/pay?porder=" + payId;
                }
                return json("stat", "success", "order", payId, "url", url);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
