/*
 * Response model for one login-page card. `isSuccess` accepts a body only when its code is 200 and
 * its result is not empty. `parse` then fills the card fields and creates every nested object even
 * when its JSON key is absent, so `link`, `authLink`, the buttons and `lawContent` are never null
 * after parsing. The nested types read their own sub-objects and ignore a null input.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPageConfig implements ResponseModel {
    //整个登录模块的透明度
    public float transparency = 0.6f;
    //登录界面关闭按钮
    public ButtonConfig closeButton;
    //五张卡片底部按钮
    public CardButton buttons;
    //切换账号登陆
    public SwitchAccountButton switchAccountButton;
    //卡片弹出内容
    public boolean onlyFirst;
    public String id;
    public String childFunc;
    public String title;
    public String funcName;
    public String content;
    //卡片左上角标题内容
    public String tips;
    //卡片排序
    public int sort;
    //卡片类型
    public int type;
    //错误html内容索引
    public int errTipsIcon;
    //错误html界面提示内容
    public String errTips;
    //卡片激活但未登录状态时内容
    public ForumPost link;
    //卡片登录授权内容
    public ForumPost authLink;
    //点击注册审查提示
    public LawContent lawContent;

    //卡片底部按钮
    public static class CardButton {
        //按钮名称
        public String name;
        //按钮调起
        public String func;
        //sdk 内部弹窗ID
        public String popupId;
        //弹窗跳转地址
        public String url;

        /**
         * A null element leaves every field null. A present element gives "" for any missing key.
         */
        void fromJson(JSONObject jElement) {
            if (jElement == null) {
                return;
            }
            name = jElement.optString("name");
            func = jElement.optString("func");
            popupId = jElement.optString("popup_id", "");
            url = jElement.optString("url", "");
        }
    }

    //提示弹窗
    public static class LawContent {
        //弹窗文字内容
        public String content;
        //提示标题
        public String title;
        //跳转url
        public String url;
        //跳转文字
        public String linkText;

        private void fromJson(JSONObject jElement) {
            if (jElement == null) {
                return;
            }
            content = jElement.optString("content", "");
            title = jElement.optString("title", "");
            url = jElement.optString("url", "");
            linkText = jElement.optString("link_txt", "");
        }
    }

    public static class SwitchAccountButton extends ButtonConfig {
        public boolean show;

        @Override
        public void load(JSONObject jElement) {
            // The null check comes before `super.load`, so a null element never reaches
            // `ButtonConfig`. A missing `show` gives false.
            if (jElement == null) {
                return;
            }
            super.load(jElement);
            show = jElement.optBoolean("show");
        }
    }

    @Override
    public boolean isSuccess(int status, JSONObject result) {
        // Success is judged from the body alone: "code" must equal 200 and "result" must not be
        // empty.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(result);
    }

    @Override
    public void parse(JSONObject jo) {
        // True only when `only_first` is 1. A missing key gives 0, which is false.
        onlyFirst = jo.optInt("only_first") == 1;
        id = jo.optString("id");
        childFunc = jo.optString("child_func");
        title = jo.optString("title");
        funcName = jo.optString("funcname");
        content = jo.optString("content");
        tips = jo.optString("tips", "");
        sort = jo.optInt("sort", 0);
        type = jo.optInt("type", 0);
        errTipsIcon = jo.optInt("err_tips_icon", 0);
        errTips = jo.optString("err_tips", "");
        link = new ForumPost();
        JSONObject jLink = jo.optJSONObject("link");
        if (jLink != null) {
            link.parse(jLink);
        }
        authLink = new ForumPost();
        // The auth link is read from the key `aut_link`.
        JSONObject jAuthLink = jo.optJSONObject("aut_link");
        if (jAuthLink != null) {
            authLink.parse(jAuthLink);
        }
        String transString = jo.optString("transparency");
        if (!TextUtils.isEmpty(transString)) {
            // A non-numeric string makes `parseFloat` throw `NumberFormatException`.
            transparency = Float.parseFloat(transString);
        }
        closeButton = new ButtonConfig();
        JSONObject jButton = jo.optJSONObject("close_button");
        if (jButton != null) {
            closeButton.load(jButton);
        }
        buttons = new CardButton();
        JSONArray jButtons = jo.optJSONArray("buttons");
        if (jButtons != null) {
            // Only the first array element is used. An empty array yields null here, so `fromJson`
            // returns and the `CardButton` keeps null fields.
            buttons.fromJson(jButtons.optJSONObject(0));
        }
        switchAccountButton = new SwitchAccountButton();
        JSONObject jSwitchAccountButton = jo.optJSONObject("switch_account_button");
        if (jSwitchAccountButton != null) {
            switchAccountButton.load(jSwitchAccountButton);
        }
        lawContent = new LawContent();
        JSONObject jLawContent = jo.optJSONObject("law_content");
        if (jLawContent != null) {
            lawContent.fromJson(jLawContent);
        }
    }
}
