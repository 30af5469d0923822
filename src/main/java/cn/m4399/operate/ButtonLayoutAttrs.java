/*
 * Collects the login button's layout attributes while a ResParser walks a layout. acceptTag limits
 * parsing to the button's view id. Each onAttribute call fills one field from one attribute, and
 * afterwards gives the top margin a fallback if it is still unset.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/**
 * 解析：
 * 1、登录按钮高度，layout_height
 * 2、登录按钮的背景，background
 * 3、登录按钮与顶部的间距，layout_marginTop
 * 4、登录按钮左边距，layout_marginLeft
 * 5、登录按钮右边距，layout_marginRight
 */
class ButtonLayoutAttrs extends ResParser {
    int height;
    String background;
    int marginTop;
    int marginLeft;
    int marginRight;

    @Override
    public boolean acceptTag(int tag) {
        return Res.id("ct_account_login_btn") == tag;
    }

    @Override
    void onAttribute(String attr, String value, int resourceId) {
        if ("layout_height".equals(attr)) {
            this.height = parseDimen(value, 42);
        } else if ("background".equals(attr)) {
            background = getResourceName(resourceId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(attr)) {
            int d = ResParser.parseDimen(value, Res.getDimen(Res.dimen("ct_margin_top_app_logo")));
            // The top margin is a quarter of screenHeight (shift right by 2) plus the parsed
            // dimension plus 48. For example, screenHeight 1920 and d 30 give 480 + 30 + 48 = 558.
            marginTop = (screenHeight >> 2) + d + 48;
        } else if ("layout_marginLeft".equals(attr)) {
            marginLeft = parseDimen(value, 20);
        } else if ("layout_marginRight".equals(attr)) {
            marginRight = parseDimen(value, 20);
        }

        // This runs after every attribute. Until layout_marginTop arrives, marginTop holds
        // screenHeight/4 + 84 (1920 gives 564), and a later layout_marginTop overwrites that
        // value.
        if (marginTop == 0) {
            marginTop = (screenHeight >> 2) + 84;
        }
    }

    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }
}
