package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The game protocol: its text and version, the buttons of its dialog, and the wording of the
 * dialog that asks again when the protocol is refused.
 */
public class PopupConfig2 implements ResponseModel {
    public int version;
    public String title;
    public String content;
    public String cancelButton;
    public String confirmButton;
    public String rejectContent;
    public String rejectCancelButton;
    public String rejectConfirmButton;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // A body without a non-empty "result" fails, even with a code of 200.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // A missing version reads as 0, and missing texts read as "".
        version = json.optInt("version");
        title = json.optString("title");
        content = json.optString("content");
        cancelButton = json.optString("cancel_button");
        confirmButton = json.optString("confirm_button");
        rejectContent = json.optString("reject_content");
        rejectCancelButton = json.optString("reject_cancel_button");
        rejectConfirmButton = json.optString("reject_confirm_button");
    }
}
