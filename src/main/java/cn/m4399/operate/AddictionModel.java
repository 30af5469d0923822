/*
 * Fills a holder of display settings from a server JSON reply and exposes them as public fields.
 * applyJson reads the money limits, tip text, detail link, forum id and button texts from the
 * nested "data" object, but the countdown fields and transparency from the top-level object. When
 * "data" is missing it does nothing, and every field keeps its default.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;
    public String tip;
    public boolean isShowDetail;
    public String detailUrl;
    public int buttonNum;
    public int forumsId;
    public String button1;
    public String button2;
    public long beforeStart;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;
    public String beforeStartText;
    /**
     * Opacity kept when the reply gives no transparency value.
     */
    public float transparency = 0.6f;

    void applyJson(JSONObject jsonObject) {
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            oneLimitMoney = data.optString("one_limit_money");
            monthLimitMoney = data.optString("month_limit_money");
            tip = data.optString("tips");
            // Only the integer 1 turns the flag on; a missing key reads as 0 and leaves it false.
            isShowDetail = data.optInt("is_show_detail") == 1;
            detailUrl = data.optString("detail_url");
            buttonNum = data.optInt("button_num");
            forumsId = data.optInt("forums_id");
            button1 = data.optString("button1_content");
            // The second button text is kept only when exactly two buttons are announced; for 0, 1
            // or 3 it is the empty string even if the key exists.
            button2 = buttonNum == 2 ? data.optString("button2_content") : "";
            beforeStart = jsonObject.optLong("before_start");
            beforeStartFormat = jsonObject.optString("before_start_format");
            beforeStartTitle = jsonObject.optString("before_start_title");
            beforeStartCountdownTitle = jsonObject.optString("before_start_countdown_title");
            beforeStartCountdownFormat = jsonObject.optString("before_start_countdown_format");
            beforeStartCountdown = jsonObject.optLong("before_start_countdown");
            beforeStartText = jsonObject.optString("before_start_text");

            // An absent or empty value keeps the 0.6 default; any other text must parse as a
            // float, because a value such as "abc" throws NumberFormatException out of applyJson.
            String ts = jsonObject.optString("transparency");
            if (!TextUtils.isEmpty(ts)) {
                transparency = Float.parseFloat(ts);
            }
        }
    }

    @Override
    public String toString() {
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tip + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1 + '\'' +
                ", button2='" + button2 + '\'' +
                '}';
    }
}
