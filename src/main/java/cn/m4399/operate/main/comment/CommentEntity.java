/*
 * Holds the server's comment prompt settings: the message, up to three buttons, the close icon
 * flag, the limits used for counting tries and refusals, the timer threshold, and the toast texts
 * for success and non-comment. CommentDialog binds these values and CommentManager checks them
 * against the stored counters.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements ResponseModel, Serializable {

    ButtonEntity topButtonEntity;
    ButtonEntity negativeButtonEntity;
    ButtonEntity positiveButtonEntity;

    String content;

    boolean closeVisible;

    /**
     * Daily limit on tries, compared with the count stored under KEY_EXPERIENCE_AGAIN_TIMES.
     */
    int times;

    /**
     * Cap on counted refusals stored under KEY_NOT_PROMPT_TIMES.
     */
    int totalTimes;

    /**
     * Threshold for the scheduled timer task. A value of 0, which is also the value when the key
     * is absent, makes a dismissed dialog trigger a recheck.
     */
    int cycle;

    String unComment;
    String commentSuccess;

    private void parseButtonJson(JSONObject buttonJObj) {
        this.times = buttonJObj.optInt("times");
        this.totalTimes = buttonJObj.optInt("total_times");
        this.cycle = buttonJObj.optInt("cycle");
        this.content = buttonJObj.optString("content");
        closeVisible = buttonJObj.optJSONObject("btn_x") != null;

        JSONArray buttonJsonArray = buttonJObj.optJSONArray("buttons");
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        // Buttons are taken by position: index 0 is top, 1 is negative, 2 is positive. A missing
        // entry leaves a ButtonEntity with a null name, which the dialog hides.
        if (buttonJsonArray != null) {
            if (buttonJsonArray.length() > 0) {
                topButtonEntity.parse(buttonJsonArray.optJSONObject(0));
            }
            if (buttonJsonArray.length() > 1) {
                negativeButtonEntity.parse(buttonJsonArray.optJSONObject(1));
            }
            if (buttonJsonArray.length() > 2) {
                positiveButtonEntity.parse(buttonJsonArray.optJSONObject(2));
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code")
                .notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {

        if (json == null) {
            return;
        }
        JSONObject comment_button = json.optJSONObject("auto");
        JSONObject not_prompt_button = json.optJSONObject("manual");

        // Only one block is read. "auto" wins when both are present; with neither, the prompt
        // fields stay at their defaults and the buttons stay null.
        if (comment_button != null) {
            parseButtonJson(comment_button);
        } else if (not_prompt_button != null) {
            parseButtonJson(not_prompt_button);
        }

        JSONObject commentJson = json.optJSONObject("comment");

        if (commentJson != null) {
            this.unComment = commentJson.optString("not_comment");
            this.commentSuccess = commentJson.optString("comment_success");
        }
    }

    static class ButtonEntity implements Serializable {
        String name;
        String func;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            this.name = json.optString("name");
            this.func = json.optString("func");
        }
    }
}
