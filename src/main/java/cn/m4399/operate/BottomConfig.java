package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/**
 * Reads the size of the privacy check box tag in the auth layout; 16dp square by default.
 */
class BottomConfig extends ResParser {
    /**
     * Kept at 16 when the layout gives no size. 16 is also handed to parseDimen as its default.
     */
    int width = 16;
    int height = 16;

    @Override
    boolean acceptTag(int tag) {
        return Res.id("ct_auth_privacy_checkbox") == tag;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("layout_width".equals(name)) {
            width = parseDimen(value, 16);
        } else if ("layout_height".equals(name)) {
            height = parseDimen(value, 16);
        }
    }
}
