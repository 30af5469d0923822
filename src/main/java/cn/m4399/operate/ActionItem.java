package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An anti-addiction alert of the heartbeat: its text, its two buttons, the play-time countdown
 * that it may show and what it does to the session.
 */
public class ActionItem {
    public String id;
    public String title;
    public String content;
    /**
     * The link under the content, whose label is its text; null when there is none.
     */
    public ButtonConfig detail;
    /**
     * The post that the detail link opens.
     */
    public ForumPost forumPost;
    /**
     * Whether the game is paused while the alert shows.
     */
    public boolean blocking;
    /**
     * Whether the alert is shown only once per user and install.
     */
    public boolean onlyFirst;
    /**
     * Whether the account is released (logged out) when the alert shows.
     */
    public boolean release;
    /**
     * Kept when transparency is missing or is not a number.
     */
    public float dimAmount = 0.6f;

    public long elapsedSec;
    public long thresholdSec;
    public String remainTitle;
    public String remainTitleTemplate;
    public String remainContent;
    public String remainContentTemplate;
    public String remainTimeTemplate;

    private final DialogButtons buttons = new DialogButtons();

    public void parseJson(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        content = json.optString("content");
        // Only 1 sets a flag. 0, other numbers and a missing key leave it false.
        blocking = json.optInt("blocking") == 1;
        onlyFirst = json.optInt("only_first") == 1;
        release = json.optInt("release") == 1;
        String transparency = json.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            try {
                dimAmount = Float.parseFloat(transparency);
            } catch (NumberFormatException ignored) {
                // The default stays.
            }
        }

        JSONObject link = json.optJSONObject("link");
        if (null != link) {
            detail = new ButtonConfig();
            detail.load(link);
        }
        // Created whatever forum_post holds; parse gets null when the key is missing.
        forumPost = new ForumPost();
        forumPost.parse(json.optJSONObject("forum_post"));

        // Missing countdown keys read as 0 and missing texts as empty strings, as the opt getters
        // return them.
        elapsedSec = json.optLong("before_start");
        thresholdSec = json.optLong("before_start_countdown");
        remainTitle = json.optString("before_start_title");
        remainTitleTemplate = json.optString("before_start_format");
        remainContent = json.optString("before_start_countdown_title");
        remainContentTemplate = json.optString("before_start_countdown_format");
        remainTimeTemplate = json.optString("before_start_text");

        // The buttons come from the same JSON: positive maps to the primary button, negative to
        // the secondary.
        buttons.parseButtons(json);
    }

    public CharSequence positiveText() {
        return buttons.getPrimaryText();
    }

    public CharSequence negativeText() {
        return buttons.getSecondaryText();
    }

    public ButtonConfig getPositiveAction() {
        return buttons.getPrimaryButton();
    }

    public ButtonConfig getNegativeAction() {
        return buttons.getSecondaryButton();
    }
}
