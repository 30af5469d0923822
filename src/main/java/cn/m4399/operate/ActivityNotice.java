/*
 * Holds one notice parsed from JSON. parseJson fills the text fields and hands the same object to
 * DialogButtons, whose primary and secondary buttons the four getters expose.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A notice popup of the heartbeat (such as the visitor warning): title, content, tips and two
 * buttons.
 */
public class ActivityNotice {
    public String id;
    public String title;
    public String content;
    public String tips;

    private final DialogButtons buttons = new DialogButtons();

    /**
     * Absent keys give empty text rather than null, and a second call overwrites every field and
     * parses the buttons again.
     */
    public void parseJson(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
        tips = json.optString("tips");
        buttons.parseButtons(json);
    }

    public CharSequence getPositiveText() {
        return buttons.getPrimaryText();
    }

    public CharSequence getNegativeText() {
        return buttons.getSecondaryText();
    }

    public ButtonConfig getPositiveAction() {
        return buttons.getPrimaryButton();
    }

    public ButtonConfig getNegativeAction() {
        return buttons.getSecondaryButton();
    }
}
