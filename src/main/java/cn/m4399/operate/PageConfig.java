/*
 * Parses one page's settings from a server JSON object into public fields for a form with name and
 * ID-card inputs, labels, limits, links, buttons and law text. parse fills every field: missing
 * strings become empty and missing ints 0. Each nested object is created even when its JSON is
 * absent, so link, authLink, the buttons and lawContent are non-null after parse, though their own
 * fields may not be.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageConfig implements ResponseModel {

    public boolean onlyFirst;
    public String pageId;
    public String childFunc;
    public String title;
    public String funcName;
    public String content;
    public String tips;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String nameLabel;
    public String idcardLabel;
    public String nameExample;
    public String idcardExample;
    public int sort;
    public int type;

    public int errTipsIcon;
    public int nameLimit;
    public int idcardLimit;
    public String errTips;
    /**
     * Stays 0.6 when the JSON has no transparency or gives an empty string.
     */
    public float transparency = 0.6f;
    public ForumPost link;
    public ForumPost authLink;

    public ButtonConfig closeButton;
    public ButtonConfig buttons;
    public SwitchAccountButton switchAccountButton;
    public SwitchAccountButton paySwitchAccountButton;
    public LawContent lawContent;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        // The code argument is not used; the check runs only on the result object.
        JSONLint jsonLint = new JSONLint().same(200, "code").notEmpty("result");
        return jsonLint.on(result);
    }

    @Override
    public void parse(JSONObject json) {
        // onlyFirst is true only when only_first is exactly 1; any other number or a missing key
        // gives false.
        onlyFirst = json.optInt("only_first") == 1;
        pageId = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        tips = json.optString("tips", "");
        idcardPlaceholder = json.optString("input_idcard_placeholder", "");
        namePlaceholder = json.optString("input_name_placeholder", "");
        nameLabel = json.optString("label_name", "");
        idcardLabel = json.optString("label_idcard", "");
        nameExample = json.optString("name_example", "");
        idcardExample = json.optString("idcard_example", "");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);

        errTipsIcon = json.optInt("err_tips_icon", 0);
        nameLimit = json.optInt("input_name_limit", 0);
        idcardLimit = json.optInt("input_idcard_limit", 0);
        errTips = json.optString("err_tips", "");

        String trans = json.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            // A non-numeric string throws NumberFormatException out of parse.
            transparency = Float.parseFloat(trans);
        }

        link = new ForumPost();
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link.parse(linkJson);
        }

        authLink = new ForumPost();
        // authLink is read from the key aut_link.
        JSONObject authLinkJson = json.optJSONObject("aut_link");
        if (authLinkJson != null) {
            authLink.parse(authLinkJson);
        }

        closeButton = new ButtonConfig();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.load(closeButtonJson);
        }

        buttons = new ButtonConfig();
        JSONArray buttonsJson = json.optJSONArray("buttons");
        if (buttonsJson != null) {
            // Only the first element of the buttons array is loaded; the rest are ignored.
            JSONObject buttonJson = buttonsJson.optJSONObject(0);
            buttons.load(buttonJson);
        }

        switchAccountButton = new SwitchAccountButton();
        JSONObject switchAccountJson = json.optJSONObject("switch_account_button");
        if (switchAccountJson != null) {
            switchAccountButton.load(switchAccountJson);
        }

        paySwitchAccountButton = new SwitchAccountButton();
        JSONObject paySwitchAccountJson = json.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountJson != null) {
            paySwitchAccountButton.load(paySwitchAccountJson);
        }

        lawContent = new LawContent();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.load(lawContentJson);
        }
    }

    /**
     * A null JSON leaves the inherited defaults and shown false.
     */
    public static class SwitchAccountButton extends ButtonConfig {

        public boolean shown;

        @Override
        public void load(JSONObject buttonJson) {
            if (buttonJson == null) return;

            super.load(buttonJson);
            shown = buttonJson.optBoolean("show");
        }
    }

    /**
     * When its JSON is absent, all four fields stay null; when it is present, missing keys give
     * empty strings. load is private but still callable from PageConfig as the enclosing class.
     */
    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        private void load(JSONObject lawAuthJson) {
            if (lawAuthJson == null) return;

            content = lawAuthJson.optString("content", "");
            title = lawAuthJson.optString("title", "");
            url = lawAuthJson.optString("url", "");
            linkText = lawAuthJson.optString("link_txt", "");
        }
    }
}
