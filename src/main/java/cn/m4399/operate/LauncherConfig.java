/*
 * Holds launcher texts, image fields, version strings and two dialog setups, all read from one
 * JSON result. parse fills the top-level fields directly, the tip texts from "tips", the versions
 * from "mini_versions", and builds a DialogConfig each for "download" and "upgrade". Fields of an
 * absent sub-object keep their previous values, which are null on the first parse.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherConfig {
    String apkDownloadUrl;
    String logo;
    String card;
    String forumMsg;
    String giftBagMsg;
    String raidersMsg;
    String websiteMsg;
    String emptyDescription;
    String downloadAskMsg;
    String couponTip;
    String quitTitle;
    String qa;
    public String loginTip;
    public String switchTip;
    String defaultVersion;
    String welfareVersion;
    String chatVersion;
    LauncherConfig.DialogConfig downloadDialog;
    LauncherConfig.DialogConfig upgradeDialog;

    void parse(JSONObject result) {
        // optString returns "" for a missing key, so these three fields are never null after
        // parse.
        apkDownloadUrl = result.optString("apk_download_url");
        logo = result.optString("logo");
        card = result.optString("card");

        final JSONObject tips = result.optJSONObject("tips");
        // Without "tips", every tip field is left unchanged, including the public loginTip and
        // switchTip.
        if (tips != null) {
            forumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downloadAskMsg = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qa = tips.optString("game_box_qa");
            loginTip = tips.optString("game_box_login");
            switchTip = tips.optString("game_box_switch");
        }

        final JSONObject versions = result.optJSONObject("mini_versions");
        if (versions != null) {
            defaultVersion = versions.optString("default");
            welfareVersion = versions.optString("welfare");
            chatVersion = versions.optString("chat");
        }

        // Both dialog configs are always created, even when their key is absent; only their fields
        // stay null.
        downloadDialog = new DialogConfig(result.optJSONObject("download"));
        upgradeDialog = new DialogConfig(result.optJSONObject("upgrade"));
    }

    /**
     * Title, tip text and the names of up to two buttons for one dialog, each read from an
     * optional JSON object.
     */
    static class DialogConfig {
        String title;
        String tips;
        String firstButtonName;
        String secondButtonName;

        DialogConfig(JSONObject dialog) {
            if (dialog != null) {
                title = dialog.optString("title");
                tips = dialog.optString("tips");
                // Only the first two entries are read. For example, [{"name":"OK"}] sets
                // firstButtonName to "OK" and leaves secondButtonName null, and entries that are
                // not objects are skipped.
                final JSONArray buttons = dialog.optJSONArray("buttons");
                if (buttons != null) {
                    final JSONObject firstButton = buttons.optJSONObject(0);
                    if (firstButton != null) {
                        this.firstButtonName = firstButton.optString("name");
                    }
                    final JSONObject secondButton = buttons.optJSONObject(1);
                    if (secondButton != null) {
                        this.secondButtonName = secondButton.optString("name");
                    }
                }
            }
        }
    }
}
