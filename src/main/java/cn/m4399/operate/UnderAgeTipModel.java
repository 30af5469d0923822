/*
 * Response model for an under-age tip. isSuccess accepts the response only when code equals 200
 * and result is non-empty, and parse fills the title, tip text and two FuncEntry buttons.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class UnderAgeTipModel implements ResponseModel {
    private FuncEntry okButton;
    private FuncEntry cancelButton;
    private String underAgeTip;
    private String title;

    public FuncEntry getCancelButton() {
        return cancelButton;
    }

    public FuncEntry getOkButton() {
        return okButton;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing text keys become empty strings; a missing button object is passed to
        // FuncEntry.parse as null.
        title = json.optString("title", "");
        underAgeTip = json.optString("under_age_tip", "");
        okButton = new FuncEntry().parse(json.optJSONObject("btn_ok"));
        cancelButton = new FuncEntry().parse(json.optJSONObject("btn_cancel"));
    }
}
