/*
 * Keeps the buttons parsed from a dialog's "buttons" JSON array, treating the first as primary and
 * the second as secondary. The text getters render the button text as HTML and return null when
 * that button or its text is missing.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class DialogButtons {
    /**
     * Null until parseButtons finds a buttons array; every getter treats null or a too-short array
     * as no button.
     */
    private ButtonConfig[] buttons;

    public ButtonConfig getPrimaryButton() {
        return (null == buttons || 0 >= buttons.length) ? null : buttons[0];
    }

    public CharSequence getPrimaryText() {
        return null == buttons || 0 >= buttons.length || TextUtils.isEmpty(buttons[0].text) ? null :
                Html.fromHtml(buttons[0].text);
    }

    public ButtonConfig getSecondaryButton() {
        return (null == buttons || 1 >= buttons.length) ? null : buttons[1];
    }

    public CharSequence getSecondaryText() {
        return null == buttons || 1 >= buttons.length || TextUtils.isEmpty(buttons[1].text) ? null :
                Html.fromHtml(buttons[1].text);
    }

    /**
     * An absent array leaves any earlier buttons in place; a present one replaces them, and each
     * element goes to ButtonConfig.load even when it is not an object.
     */
    void parseButtons(JSONObject content) {
        JSONArray array = content.optJSONArray("buttons");
        if (null == array) {
            return;
        }
        int length = array.length();
        buttons = new ButtonConfig[length];
        for (int i = 0; i < length; i++) {
            buttons[i] = new ButtonConfig();
            buttons[i].load(array.optJSONObject(i));
        }
    }
}
