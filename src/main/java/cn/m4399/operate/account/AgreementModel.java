/*
 * Holds one agreement response: the texts for the dialog and, for each of the two buttons, its
 * label and the action name that AgreementDialog.handleAction switches on.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AgreementModel implements ResponseModel {
    String title;
    String content;
    String tips;
    String read;

    String okText;
    String okFunc;
    String cancelText;
    String cancelFunc;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success needs a code of exactly 200 and a non-empty result field; the protocol listeners
        // treat a 200 that fails this check as nothing to show.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        tips = json.optString("tips");
        read = json.optString("read");

        JSONObject ok = json.optJSONObject("btn_ok");
        // A missing button object leaves both its text and its action null; an object that is
        // present but lacks a key yields an empty string from optString.
        okText = null == ok ? null : ok.optString("name");
        okFunc = null == ok ? null : ok.optString("func");

        JSONObject cancel = json.optJSONObject("btn_cancel");
        cancelText = null == cancel ? null : cancel.optString("name");
        cancelFunc = null == cancel ? null : cancel.optString("func");
    }
}
