/*
 * Models the follow-up response after a payment: VIP info, an activity entry, a coupon box and up
 * to two titled coupon groups. isSuccess accepts a body only when "code" is 200 and "result" is
 * not empty. parse fills the nested objects, and each nested fromJson handles a missing JSON
 * object itself. hasAnyCoupon and shouldShow then decide from the parsed fields whether there is
 * anything to display.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayStatusModel implements ResponseModel {
    public VipInfo vipInfo = new VipInfo();
    public ActivityInfo activityInfo = new ActivityInfo();
    public CouponBox couponBox = new CouponBox();
    public ArrayList<CouponItem> firstCoupons = new ArrayList<>();
    public ArrayList<CouponItem> secondCoupons = new ArrayList<>();
    public String firstTitle = "";
    public String secondTitle = "";

    /**
     * A coupon box counts only when it has a button name. With a null or empty button name and
     * both lists empty, this returns false.
     */
    public boolean hasAnyCoupon() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || (firstCoupons.size() > 0) || (secondCoupons.size() > 0);
    }

    /**
     * Adds activity and VIP to the coupon check. Their empty flags start false and become true
     * only when parse finds the object missing, so a model that was never parsed still returns
     * true.
     */
    boolean shouldShow() {
        return !TextUtils.isEmpty(couponBox.buttonName)
                || (firstCoupons.size() > 0) || (secondCoupons.size() > 0)
                || !activityInfo.empty || !vipInfo.empty;
    }

    @Override
    public boolean isSuccess(int stateCode, JSONObject result) {
        JSONLint json = new JSONLint();
        return json
                .same(200, "code")
                .notEmpty("result")
                .on(result);
    }

    @Override
    public void parse(JSONObject result) {
        // optJSONObject yields null for a missing key, which marks VIP and activity as empty and
        // leaves the coupon box untouched.
        vipInfo.fromJson(result.optJSONObject("vip"));
        activityInfo.fromJson(result.optJSONObject("activity"));
        couponBox.fromJson(result.optJSONObject("coupon_box"));

        // Each entry of "coupons" is a category holding a title and its own "coupons" array. Only
        // index 0 fills the first group and index 1 the second; with three categories, the third
        // is ignored.
        JSONArray coupons = result.optJSONArray("coupons");
        if (coupons == null) {
            return;
        }
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject category = coupons.optJSONObject(i);
            if (category == null) {
                // A non-object entry ends parsing entirely, so later categories are dropped rather
                // than skipped.
                return;
            }
            if (i == 0) {
                firstTitle = category.optString("title");
                JSONArray coupons2 = category.optJSONArray("coupons");
                if (coupons2 == null) {
                    // The title is kept even when the category has no coupon list.
                    continue;
                }
                for (int j = 0; j < coupons2.length(); j++) {
                    CouponItem item = new CouponItem();
                    // A non-object element still adds a CouponItem, with all fields left null or
                    // zero.
                    item.fromJson(coupons2.optJSONObject(j));
                    firstCoupons.add(item);
                }
            } else if (i == 1) {
                secondTitle = category.optString("title");
                JSONArray coupons2 = category.optJSONArray("coupons");
                if (coupons2 == null) {
                    continue;
                }
                for (int j = 0; j < coupons2.length(); j++) {
                    CouponItem item = new CouponItem();
                    item.fromJson(coupons2.optJSONObject(j));
                    secondCoupons.add(item);
                }
            }
        }
    }

    public static class VipInfo {
        public String title;
        public String content;
        public String text;
        public int score;
        public int nextScore;
        public int type;
        /**
         * Set only for a missing object; a present but empty object leaves it false with empty
         * strings and zero numbers.
         */
        boolean empty;

        public void fromJson(JSONObject obj) {
            if (obj == null) {
                this.empty = true;
                return;
            }

            this.title = obj.optString("title");
            this.content = obj.optString("content");
            this.text = obj.optString("text");
            this.score = obj.optInt("score");
            this.nextScore = obj.optInt("nextScore");
            this.type = obj.optInt("type");
        }
    }

    public static class ActivityInfo {
        public String title;
        public String url;
        /**
         * Kept as raw JSON and not parsed further here.
         */
        JSONObject enter;
        boolean empty;

        public void fromJson(JSONObject obj) {
            if (obj == null) {
                this.empty = true;
                return;
            }

            this.title = obj.optString("title");
            this.url = obj.optString("url");
            this.enter = obj.optJSONObject("enter");
        }
    }

    static class CouponBox {
        /**
         * Stays null unless a "button" object is present, and it is the only field the coupon
         * checks read.
         */
        String buttonName;
        /**
         * Defaults to an empty string, so it is non-null even when the box is missing.
         */
        String title = "";
        String quota;
        String minRecharge;

        private void fromJson(JSONObject obj) {
            if (obj == null) {
                return;
            }

            title = obj.optString("title");
            quota = obj.optString("quota");
            minRecharge = obj.optString("min_recharge");

            JSONObject button = obj.optJSONObject("button");
            if (button != null) {
                buttonName = button.optString("name");
            }
        }
    }

    static class CouponItem {
        String couponId;
        String name;
        String quota;
        String minRecharge;
        String expireTime;
        String useTime;
        String limitGames;
        String status;
        String iconTitle;
        int type;
        int iconType;
        CouponButton button;

        private void fromJson(JSONObject obj) {
            if (obj == null) {
                return;
            }
            couponId = obj.optString("id");
            name = obj.optString("name");
            quota = obj.optString("quota");
            minRecharge = obj.optString("min_recharge");

            expireTime = obj.optString("expire_time");
            useTime = obj.optString("use_time");
            limitGames = obj.optString("limit_games");
            status = obj.optString("status");

            iconTitle = obj.optString("icon_title");
            type = obj.optInt("type");
            iconType = obj.optInt("icon_type");

            // Every parsed item gets a button object; without "button" JSON its fields stay null
            // and enabled is false.
            button = new CouponButton();
            button.fromJson(obj.optJSONObject("button"));
        }
    }

    static class CouponButton {
        String name;
        String func;
        boolean enabled;

        private void fromJson(JSONObject obj) {
            if (obj == null) {
                return;
            }
            name = obj.optString("name");
            func = obj.optString("func");
            // A missing "style" or a style of 0 enables the button; any other value, such as 1,
            // disables it.
            enabled = obj.optInt("style", 0) == 0;
        }

        void applyDefaults() {
            // Uses a localized label, the "exit" function and a disabled state.
            name = Res.getString(Res.string("m4399_ope_coupon_use"));
            func = "exit";
            enabled = false;
        }
    }
}
