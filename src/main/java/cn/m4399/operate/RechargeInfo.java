/*
 * Response model for a recharge query. It accepts a response through JSONLint, checking the "code"
 * field against 200 and requiring a non-empty "result". It then parses that same JSON object into
 * a coupon group and VIP details. Nested objects are created even when their JSON is missing, so
 * callers test individual fields rather than object references.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeInfo implements ResponseModel {
    CouponGroup coupons;
    VipInfo vip;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Both parsers read from the same object, so the coupon keys and the VIP keys sit side by
        // side in the payload.
        coupons = new CouponGroup();
        coupons.parse(json);

        vip = new VipInfo();
        vip.parse(json);
    }

    /**
     * The best coupon, a delayed coupon and the receivable-coupon tip, each parsed from its own
     * optional key.
     */
    public static class CouponGroup {
        public Coupon best;
        public Coupon delayed;
        public Receivable receivable;

        public void parse(JSONObject result) {
            // Each holder is always created. When its key is absent, its parse returns early,
            // leaving strings null and ints 0.
            best = new Coupon();
            best.parse(result.optJSONObject("best"));

            delayed = new Coupon();
            delayed.parse(result.optJSONObject("delayed"));

            receivable = new Receivable();
            receivable.parse(result.optJSONObject("receivable"));
        }

        /**
         * Coupons the user can still receive: the tip shown on the pay screen, and the key the
         * coupon list opens with.
         */
        public static class Receivable {
            public String tip;
            public String key;

            public void parse(JSONObject result) {
                if (result == null) {
                    // A missing object leaves tip and key null rather than "".
                    return;
                }
                tip = result.optString("tip");
                key = result.optString("key");
            }
        }

        public static class Coupon {
            public String couponId;
            String name;
            public String quota;
            String minRecharge;
            String expireTime;
            String expire;
            String useTime;
            String limitGames;
            String status;
            String iconTitle;
            int useable;
            int type;
            int iconType;

            public void parse(JSONObject result) {
                if (result == null) {
                    // Without an object every string stays null, unlike a present object, where
                    // missing keys become "".
                    return;
                }

                couponId = result.optString("id");
                name = result.optString("name");
                quota = result.optString("quota");
                minRecharge = result.optString("min_recharge");
                expireTime = result.optString("expire_time");
                expire = result.optString("expire");
                useTime = result.optString("use_time");
                limitGames = result.optString("limit_games");
                status = result.optString("status");
                iconTitle = result.optString("icon_title");
                // optInt gives 0 for a missing or non-numeric value.
                useable = result.optInt("useable");
                type = result.optInt("type");
                iconType = result.optInt("icon_type");
            }
        }
    }

    public static class VipInfo {
        public String vipLevel;
        int level;
        String text;
        int nextLevel;
        int needScore;
        int score;
        int rate;
        boolean show;
        String noVipText;
        String maxText;
        String upgradeText;
        JSONArray upgradeFields;
        JSONObject levels;
        boolean highest;
        /**
         * The default is true, and it is cleared only when an "interrupt" object is present.
         */
        boolean noInterrupt = true;
        String interruptTitle;
        String interruptContent;
        String firstButton;
        String secondButton;
        String linkName;
        String linkUrl;
        String levelText;
        cn.m4399.operate.recharge.status.model.InterruptContent interruptDetail;

        public void parse(JSONObject result) {
            // There is no null guard here, unlike Coupon and Receivable, so result must be
            // non-null.
            vipLevel = result.optString("vipLevel");

            final JSONObject vipInfo = result.optJSONObject("vipInfo");
            if (vipInfo != null) {
                level = vipInfo.optInt("level");
                // The level number is passed only when positive. For example, level 3 is formatted
                // with 3, while level 0 or a missing level is formatted with an empty string.
                levelText = Res.getString(
                        Res.string("m4399_ope_pay_vip_info_level"),
                        level > 0 ? level : ""
                );
                text = vipInfo.optString("text");
                nextLevel = vipInfo.optInt("nextLevel");
                needScore = vipInfo.optInt("needScore");
                score = vipInfo.optInt("score");
                rate = vipInfo.optInt("rate");
                // Only the value 1 counts as true; 2 or a missing key gives false. highest below
                // follows the same rule.
                show = vipInfo.optInt("show") == 1;
                noVipText = vipInfo.optString("noVipText");
                maxText = vipInfo.optString("maxText");
                upgradeText = vipInfo.optString("upgradeText");
                upgradeFields = vipInfo.optJSONArray("upgradeField");
                levels = vipInfo.optJSONObject("levels");
                highest = vipInfo.optInt("highest", 0) == 1;
            }

            final JSONObject interrupt = result.optJSONObject("interrupt");
            if (interrupt != null) {
                noInterrupt = false;
                interruptTitle = interrupt.optString("title");
                // When "content" is a JSON object, optString returns its JSON text, so
                // interruptContent holds either plain text or that text.
                interruptContent = interrupt.optString("content");

                // The structured detail is built only when "content" is an object.
                if (interrupt.optJSONObject("content") != null) {
                    interruptDetail = new cn.m4399.operate.recharge.status.model.InterruptContent();
                    interruptDetail.fromJson(interrupt.optJSONObject("content"));
                }

                final JSONArray buttons = interrupt.optJSONArray("buttons");
                if (buttons != null) {
                    // Only the first two button names are read. Missing or non-object entries
                    // leave the name null.
                    final JSONObject firstButton = buttons.optJSONObject(0);
                    if (firstButton != null) {
                        this.firstButton = firstButton.optString("name");
                    }
                    final JSONObject secondButton = buttons.optJSONObject(1);
                    if (secondButton != null) {
                        this.secondButton = secondButton.optString("name");
                    }
                }

                final JSONObject link = interrupt.optJSONObject("link");
                // The link is optional. Without it, linkName and linkUrl stay null.
                if (link != null) {
                    linkName = link.optString("name");
                    linkUrl = link.optString("url");
                }
            }
        }
    }
}
