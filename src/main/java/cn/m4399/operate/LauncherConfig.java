package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherConfig {
    String apkDownloadUrl;
    String logo;
    String cardImageUrl;
    String cardContent;
    String forumUrl;
    String welfareUrl;
    String strategyUrl;
    String gameDetailUrl;
    String launchUrl;
    String defaultUrl;
    String couponUrl;
    String quitTitle;
    String postUrl;
    public String loginScene;
    public String switchScene;
    String defaultVersion;
    String welfareVersion;
    String chatVersion;
    LauncherConfig.DialogConfig downloadCopy;
    LauncherConfig.DialogConfig upgradeCopy;

    /**
     * Absent "tips" or "mini_versions" objects leave their fields null. Present objects with
     * missing keys give empty strings.
     */
    void parse(JSONObject result) {
        apkDownloadUrl = result.optString("apk_download_url");
        logo = result.optString("logo");
        cardImageUrl = result.optString("card");
        cardContent = result.optString("card_content");

        final JSONObject tips = result.optJSONObject("tips");
        if (tips != null) {
            forumUrl = tips.optString("game_box_game_forum_msg");
            welfareUrl = tips.optString("game_box_gift_bag_msg");
            strategyUrl = tips.optString("game_box_user_raiders_msg");
            gameDetailUrl = tips.optString("game_box_website_msg");
            launchUrl = tips.optString("game_box_empty_description");
            defaultUrl = tips.optString("game_box_down_msg_ask");
            couponUrl = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            postUrl = tips.optString("game_box_qa");
            loginScene = tips.optString("game_box_login");
            switchScene = tips.optString("game_box_switch");
        }

        final JSONObject versions = result.optJSONObject("mini_versions");
        if (versions != null) {
            defaultVersion = versions.optString("default");
            welfareVersion = versions.optString("welfare");
            chatVersion = versions.optString("chat");
        }

        // Both dialog configs are always created. A missing JSON object leaves all their fields
        // null.
        downloadCopy = new DialogConfig(result.optJSONObject("download"));
        upgradeCopy = new DialogConfig(result.optJSONObject("upgrade"));
    }

    static class DialogConfig {
        String title;
        String content;
        String positive;
        String negative;

        /**
         * Only the first two buttons are read. A missing one leaves its name null.
         */
        DialogConfig(JSONObject dialog) {
            if (dialog != null) {
                title = dialog.optString("title");
                content = dialog.optString("tips");
                final JSONArray buttons = dialog.optJSONArray("buttons");
                if (buttons != null) {
                    final JSONObject firstButton = buttons.optJSONObject(0);
                    if (firstButton != null) {
                        this.positive = firstButton.optString("name");
                    }
                    final JSONObject secondButton = buttons.optJSONObject(1);
                    if (secondButton != null) {
                        this.negative = secondButton.optString("name");
                    }
                }
            }
        }
    }
}
