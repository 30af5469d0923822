/*
 * Reads the spacing of one layout tag: acceptTag lets through only the tag whose id equals
 * Res.id("ct_account_app_logo"), and onAttribute stores that tag's margins and paddings as ints,
 * each parsed by parseDimen with 0 as the fallback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/**
 * Reads the margins and horizontal paddings of the app logo tag in the auth layout.
 */
class SpacingConfig extends ResParser {
    int marginTop;
    int marginLeft;
    int marginRight;
    int offsetX;
    int offsetY;

    @Override
    boolean acceptTag(int tag) {
        return Res.id("ct_account_app_logo") == tag;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("layout_marginTop".equals(name)) {
            marginTop = parseDimen(value, 0);
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimen(value, 0);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimen(value, 0);
        } else if ("paddingLeft".equals(name)) {
            // paddingLeft is stored in offsetX and paddingRight in offsetY; any other attribute
            // name is ignored and leaves the fields as they were.
            offsetX = parseDimen(value, 0);
        } else if ("paddingRight".equals(name)) {
            offsetY = parseDimen(value, 0);
        }
    }
}
