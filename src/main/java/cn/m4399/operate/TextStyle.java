/*
 * Collects a text size and color from ResParser attribute callbacks, but only for the one tag it
 * accepts.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

final class TextStyle extends ResParser {
    /**
     * A quarter of ResParser.screenHeight, fixed when the instance is created; for example, 1920
     * gives 480.
     */
    final int marginTop = ResParser.screenHeight >> 2;
    int textSize;
    int textColor;

    @Override
    void onAttribute(String name, String value, int styleResId) {
        if ("textSize".equals(name)) {
            textSize = parseSp(value, 20);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, 0xff000000);
        }
    }

    @Override
    public boolean acceptTag(int tagId) {
        return Res.id("ct_account_insensitive_phone") == tagId;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }
}
