/*
 * Parses the real-name check response into display text, buttons and a single action code. parse
 * maps the raw status to 50, 54 or 51, reads the optional config block, and derives action from
 * the first buttons entry and from other_link. AuthManager and the dialogs then read these fields.
 * isSuccess accepts a response only when the HTTP code and the body's code are both 200 and result
 * is non-empty.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseModel {
    /**
     * Action codes chosen by parse; ACTION_NONE is kept when the config block is missing.
     */
    static final int ACTION_CONFIRM = 1;
    static final int ACTION_LINK = 2;
    static final int ACTION_BUTTONS = 3;
    static final int ACTION_NONE = 4;
    static final int ACTION_DEFAULT = ACTION_NONE;

    String title;
    String content;
    String tips;
    // Mapped status of real name authentication.
    int status;

    // The behavior after authentication
    int action;

    ComplexButton otherLink;

    ButtonInfo skipButton;
    ButtonInfo closeButton;
    ComplexButton buttons;

    /**
     * Returns null for a missing object so callers can test for presence, as hasSkipButton does.
     */
    ButtonInfo parseButton(JSONObject json) {
        if (json == null) {
            return null;
        }

        ButtonInfo info = new ButtonInfo();
        info.name = json.optString("name");
        info.func = json.optString("func");

        return info;
    }

    /**
     * Reads name and func, then takes the first two entries of the url array as links. A close
     * button or a missing url array yields no links, and entries past the second are ignored.
     */
    ComplexButton parseComplexButton(JSONObject json) {
        if (json == null) {
            return null;
        }

        ComplexButton info = new ComplexButton();
        info.name = json.optString("name");
        info.func = json.optString("func");
        // If action of button is 'close', skip to get its 'url'.
        if ("close".equals(info.func)) {
            return info;
        }

        JSONArray urls = json.optJSONArray("url");
        if (urls == null) {
            return info;
        }

        final int size = urls.length();
        if (size > 0) {
            JSONObject url0 = urls.optJSONObject(0);
            info.firstLink = new ActionLink(url0.optString("type"), url0.optString("value"));
        }

        if (size > 1) {
            JSONObject url1 = urls.optJSONObject(1);
            info.secondLink = new ActionLink(url1.optString("type"), url1.optString("value"));
        }
        return info;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200
                && new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        status = mapStatus(json.optInt("status"));

        // Set before the config check, so a response without config keeps ACTION_NONE and leaves
        // the text and button fields null.
        action = ACTION_DEFAULT;

        JSONObject config = json.optJSONObject("config");
        if (config == null) {
            return;
        }

        title = config.optString("title");
        content = config.optString("content");
        tips = config.optString("tips");
        skipButton = parseButton(config.optJSONObject("btn_skip"));
        otherLink = parseComplexButton(config.optJSONObject("other_link"));
        closeButton = parseButton(config.optJSONObject("btn_x"));

        JSONArray btnArray = config.optJSONArray("buttons");
        if (btnArray != null) {
            // Only the first entry of buttons is used.
            buttons = parseComplexButton(btnArray.optJSONObject(0));
        }

        // Priority: ACTION_BUTTONS > ACTION_CONFIRM > ACTION_LINK.
        action = ACTION_LINK;
        if (buttons != null) {
            // Worked cases: status 54 with a close button gives ACTION_CONFIRM, and status 54 with
            // any other func gives ACTION_NONE. Other statuses keep ACTION_LINK. A second link
            // then turns any of these into ACTION_BUTTONS. With no buttons the action stays
            // ACTION_LINK.
            action = status == 54 ?
                    buttons.isClose() ? ACTION_CONFIRM : ACTION_NONE : action;

            action = buttons.hasSecondLink() ? ACTION_BUTTONS : action;
        }

        // An 'other_link' overrides any action.
        if (otherLink != null) {
            action = ACTION_NONE;
        }
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * Maps raw 1 to 50 (passed) and 2 to 54. Anything else, including a missing status read as 0,
     * maps to 51.
     */
    private int mapStatus(int status) {
        int result;
        if (status == 1) {
            result = 50;
        } else if (status == 2) {
            result = 54;
        } else {
            result = 51;
        }
        return result;
    }

    // Basic button
    static class ButtonInfo {
        String name;
        String func;
    }

    // A button may link to two auth steps.
    static class ComplexButton extends ButtonInfo {
        ActionLink firstLink;
        ActionLink secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    static class ActionLink {
        public ActionLink(String type, String value) {
            this.type = type;
            this.value = value;
        }

        String type; // phone, idcard
        String value;
    }
}
