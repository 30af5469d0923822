package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the China Mobile one-key login SDK's auth page theme as the SDK reads it back (see
 * ConfigProvider); ThemeConfig.Builder fills it.
 */
public class CmccThemeConfig {
    final Map<String, Object> values = new HashMap<>();

    int intValue(String key, int defValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    public int getClauseColor() {
        return intValue("clauseColor", 0xFF0BBE06);
    }

    public int getTitleTextColor() {
        return intValue("webTitleTextColor", 0xFF000000);
    }

    public int getTitleTextSize() {
        return intValue("webTitleTextSize", 17);
    }

    public int getBackButtonWidth() {
        return intValue("backButtonWidth", 24);
    }

    public int getBackButtonHeight() {
        return intValue("backButtonHeight", 24);
    }

    public int getTitleBarColor() {
        return intValue("webTitleBarColor", 0xFF0086D0);
    }
}
