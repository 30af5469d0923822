package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The popup information.
 */
class PopupInfo {
    String content;
    String tips;
    PopupLink link = new PopupLink();
    PopupButton firstButton = new PopupButton();
    PopupButton secondButton = new PopupButton();

    void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        // optString gives an empty string for missing keys, so fields are never null after a
        // parse.
        content = jsonObject.optString("content");
        tips = jsonObject.optString("tips");
        JSONObject objLink = jsonObject.optJSONObject("link");
        // A missing link or button object leaves its defaults, since each parse returns early on
        // null.
        link.parse(objLink);
        JSONArray objBtns = jsonObject.optJSONArray("buttons");
        if (objBtns != null) {
            // Only the first two buttons are read; more are ignored, and fewer leave the rest
            // untouched.
            if (objBtns.length() > 0) {
                firstButton.parse(objBtns.optJSONObject(0));
            }
            if (objBtns.length() > 1) {
                secondButton.parse(objBtns.optJSONObject(1));
            }
        }
    }

    /**
     * The information of a link in popup message.
     */
    static class PopupLink {
        /**
         * The url of link.
         */
        String url;
        /**
         * The title of link. Mapping the field of "name".
         */
        String title;
        /**
         * ID of the forum. Defaults to 0.
         */
        int forumsId;
        /**
         * The tid. Defaults to 0.
         */
        int tid;

        void parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            url = jsonObject.optString("url");
            // A link's title is read from the "name" key.
            title = jsonObject.optString("name", "");
            forumsId = jsonObject.optInt("forums_id");
            // Missing ids give 0.
            tid = jsonObject.optInt("tid", 0);
        }
    }

    /**
     * The information of button in popup message.
     */
    static class PopupButton {
        /**
         * Name of button.
         */
        String name;
        /**
         * The function name.
         */
        String func;
        /**
         * The popup id. Defaults to "".
         */
        String popupId;

        void parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            name = jsonObject.optString("name");
            func = jsonObject.optString("func");
            popupId = jsonObject.optString("popup_id", "");
        }
    }
}
