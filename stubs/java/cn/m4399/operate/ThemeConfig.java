package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the China Mobile one-key login SDK's auth page theme (see ConfigProvider). The
 * builder only records each setting under its name; no page is drawn from it.
 */
public class ThemeConfig extends CmccThemeConfig {

    ThemeConfig(Map<String, Object> settings) {
        values.putAll(settings);
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder fullScreen(boolean v) {
            return set("fullScreen", v);
        }

        public Builder navTransparent(boolean v) {
            return set("navTransparent", v);
        }

        public Builder themeId(int v) {
            return set("themeId", v);
        }

        public Builder layoutId(int v) {
            return set("layoutId", v);
        }

        public Builder statusBarColor(int color, boolean lightText) {
            return set("statusBarColor.color", color).set("statusBarColor.lightText", lightText);
        }

        public Builder loadingListener(AuthLoadingListener v) {
            return set("loadingListener", v);
        }

        public Builder navTextSize(int size, boolean dp) {
            return set("navTextSize.size", size).set("navTextSize.dp", dp);
        }

        public Builder navTextColor(int v) {
            return set("navTextColor", v);
        }

        public Builder headerMarginTop(int v) {
            return set("headerMarginTop", v);
        }

        public Builder headerMarginBottom(int v) {
            return set("headerMarginBottom", v);
        }

        public Builder spacingTop(int v) {
            return set("spacingTop", v);
        }

        public Builder backgroundColor(int v) {
            return set("backgroundColor", v);
        }

        public Builder backgroundColor(String v) {
            return set("backgroundColor", v);
        }

        public Builder margins(int left, int top, int right, boolean bottom) {
            return set("margins.left", left).set("margins.top", top).set("margins.right", right)
                    .set("margins.bottom", bottom);
        }

        public Builder buttonMarginTop(int v) {
            return set("buttonMarginTop", v);
        }

        public Builder buttonOffset(int v) {
            return set("buttonOffset", v);
        }

        public Builder buttonSize(int width, int height) {
            return set("buttonSize.width", width).set("buttonSize.height", height);
        }

        public Builder buttonMargins(int left, int right) {
            return set("buttonMargins.left", left).set("buttonMargins.right", right);
        }

        public Builder checkBox(int width, int height, int imageWidth, int imageHeight) {
            return set("checkBox.width", width).set("checkBox.height", height)
                    .set("checkBox.imageWidth", imageWidth).set("checkBox.imageHeight", imageHeight);
        }

        public Builder privacyChecked(boolean v) {
            return set("privacyChecked", v);
        }

        public Builder privacyClauses(String text, String name1, String url1, String name2, String url2,
                                      String name3, String url3, String name4, String url4) {
            return set("privacyClauses.text", text).set("privacyClauses.name1", name1)
                    .set("privacyClauses.url1", url1).set("privacyClauses.name2", name2)
                    .set("privacyClauses.url2", url2).set("privacyClauses.name3", name3)
                    .set("privacyClauses.url3", url3).set("privacyClauses.name4", name4)
                    .set("privacyClauses.url4", url4);
        }

        public Builder privacyText(int textSize, int textColor, int clauseColor, boolean center, boolean bold) {
            return set("privacyText.textSize", textSize).set("privacyText.textColor", textColor)
                    .set("clauseColor", clauseColor).set("privacyText.center", center)
                    .set("privacyText.bold", bold);
        }

        public Builder privacyMargins(int left, int right) {
            return set("privacyMargins.left", left).set("privacyMargins.right", right);
        }

        public Builder checkBoxSize(int width, int height) {
            return set("checkBoxSize.width", width).set("checkBoxSize.height", height);
        }

        public Builder privacyOffsetY(int v) {
            return set("privacyOffsetY", v);
        }

        public Builder uncheckedToast(String v) {
            return set("uncheckedToast", v);
        }

        public Builder privacyAnimation(boolean v) {
            return set("privacyAnimation", v);
        }

        public Builder privacyDialogTheme(int v) {
            return set("privacyDialogTheme", v);
        }

        public Builder webTitleBarColor(int v) {
            return set("webTitleBarColor", v);
        }

        public Builder webTitleLayout(int layout, String returnId) {
            return set("webTitleLayout.layout", layout).set("webTitleLayout.returnId", returnId);
        }

        public Builder webTitleTextSize(int v) {
            return set("webTitleTextSize", v);
        }

        public Builder webTitleTextColor(int v) {
            return set("webTitleTextColor", v);
        }

        public ThemeConfig build() {
            return new ThemeConfig(values);
        }
    }
}
