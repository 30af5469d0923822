/*
 * Holds the fields of a face-verification reply and fills them from the server's JSON: texts, a
 * link, close and change-account buttons, up to two action buttons, and a status type mapped from
 * the icon name onto FVStatusProvider.Key codes.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组织人脸验证结果信息
 */
public class FaceVerifyInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    /**
     * 4 matches no Key type, so an info that never gets a type shows no status icon in
     * FVBaseDialog.
     */
    public int statusType = 4;
    public ActionItem link = new ActionItem();
    public ButtonInfo closeButton = new ButtonInfo();
    public ButtonInfo changeAccountButton = new ButtonInfo();
    public ButtonInfo primaryButton = new ButtonInfo();
    public ButtonInfo secondaryButton = new ButtonInfo();

    /**
     * A null json leaves every field as it was; missing string keys become empty strings through
     * optString, so parsing can replace a constructor-given title with an empty one.
     */
    public void parseInfo(JSONObject json) {
        if (null == json) return;
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        JSONObject accountInfo = json.optJSONObject("btn_change_account");
        changeAccountButton.parseFrom(accountInfo);
        JSONObject linkInfo = json.optJSONObject("link");
        link.parseFrom(linkInfo);
        JSONObject closeInfo = json.optJSONObject("close_button");
        closeButton.parseFrom(closeInfo);

        // Only the first two entries are read, the first into primaryButton and the second into
        // secondaryButton; with no array or an empty one, primaryButton keeps the defaults the
        // constructor set.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 0) {
                primaryButton.parseFrom(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondaryButton.parseFrom(buttons.optJSONObject(1));
            }
        }

        String icon = json.optString("icon");
        // "face_detect" maps to limit; an unknown or empty icon leaves statusType unchanged.
        if (!TextUtils.isEmpty(icon)) {
            switch (icon) {
                case "face_detect_maintain":
                    statusType = FVStatusProvider.Key.maintain.type();
                    break;
                case "face_detect":
                    statusType = FVStatusProvider.Key.limit.type();
                    break;
                case "face_detect_success":
                    statusType = FVStatusProvider.Key.success.type();
                    break;
                case "face_detect_fail":
                    statusType = FVStatusProvider.Key.fail.type();
                    break;
            }
        }
    }

    /**
     * The maintain type (0) gets the quit-game text and action "exit_game"; every other type gets
     * the success-action text and "fv_exit_popup".
     */
    public FaceVerifyInfo(int statusType, String title) {
        this.statusType = statusType;
        this.title = title;
        primaryButton.text = Res.getString(statusType == FVStatusProvider.Key.maintain.type()
                ? Res.string("m4399_ope_quit_game")
                : Res.string("m4399_ope_fv_status_success_action"));
        primaryButton.action = statusType == FVStatusProvider.Key.maintain.type() ? "exit_game" : "fv_exit_popup";
    }

    public FaceVerifyInfo() {
    }

    public static class ActionItem {
        public String name;
        public String url;
        public int forumsId;
        public int tid;

        private void parseFrom(JSONObject object) {
            if (null == object) return;
            name = object.optString("name");
            url = object.optString("url");
            forumsId = object.optInt("forums_id");
            tid = object.optInt("tid", 0);
        }
    }
}
