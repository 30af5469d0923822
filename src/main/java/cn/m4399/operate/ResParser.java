/*
 * Static helpers that turn XML attribute strings into colors, sizes and text, plus an abstract
 * visitor. readAttributes passes each attribute's name, raw value and resource id to onAttribute;
 * acceptTag is left for subclasses. A value starting with "@" is read as a numeric resource id.
 * Each parser returns its default on any error and prints the stack trace.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.Res;

abstract class ResParser {

    abstract void onAttribute(String name, String rawValue, int resolvedValue);

    abstract boolean acceptTag(int tag);

    /**
     * Computed once at class load, in dp: heightPixels divided by density, so 1920 px at density
     * 3.0 gives 640. Res.resource() must already work when ResParser is first used.
     */
    protected static int screenHeight = computeScreenHeight();

    static int parseColor(String color, int defVal) {
        // "@123" looks the color up by id; anything else goes to Color.parseColor, such as
        // "#RRGGBB" or "#AARRGGBB". A null string also lands in the catch and returns defVal.
        try {
            return color.startsWith("@") ?
                    Res.resource().getColor(Integer.parseInt(color.replace("@", ""))) :
                    Color.parseColor(color);
        } catch (Throwable e) {
            e.printStackTrace();
            return defVal;
        }
    }

    static int parseDimen(String dimen, int defVal) {
        try {
            // "12dip" gives 12, and "12.7dip" also gives 12 because the fraction is cut off. "@id"
            // reads the dimension in pixels and converts it with DensityUtils.pxToSp. Other forms,
            // such as "12dp" or "12px", return defVal.
            return dimen.endsWith("dip") ?
                    (int) Float.parseFloat(dimen.replace("dip", "")) :
                    dimen.startsWith("@") ?
                            DensityUtils.pxToSp(Res.getDimen(Integer.parseInt(dimen.replace("@", "")))) :
                            defVal;
        } catch (Throwable e) {
            e.printStackTrace();
            return defVal;
        }
    }

    static int parseSp(String sp, int defVal) {
        try {
            // Same rules with an "sp" suffix: "14sp" gives 14, while "14dip" returns defVal.
            return sp.endsWith("sp") ?
                    (int) Float.parseFloat(sp.replace("sp", "")) :
                    sp.startsWith("@") ?
                            DensityUtils.pxToSp(Res.getDimen(Integer.parseInt(sp.replace("@", "")))) :
                            defVal;
        } catch (Throwable e) {
            e.printStackTrace();
            return defVal;
        }
    }

    static String parseString(String str, int def) {
        try {
            // Text without "@" is returned unchanged. On failure, such as null input or a
            // non-numeric id, the def string is looked up outside the try, so that lookup can
            // itself throw.
            return str.startsWith("@") ?
                    Res.getString(Integer.parseInt(str.replace("@", ""))) :
                    str;
        } catch (Throwable e) {
            e.printStackTrace();
            return Res.getString(def);
        }
    }

    static int computeScreenHeight() {
        DisplayMetrics metrics = Res.resource().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density);
    }

    static String getResourceName(int res, String def) {
        try {
            // Returns only the entry name, with no package or type prefix; an unknown id returns
            // def.
            return Res.resource().getResourceEntryName(res);
        } catch (Throwable t) {
            t.printStackTrace();
            return def;
        }
    }

    void readAttributes(XmlResourceParser parser) {
        // getAttributeResourceValue returns 0 when the value isn't a resource reference, so
        // resolvedValue 0 means the attribute has no resource id.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            onAttribute(parser.getAttributeName(i),
                    parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }
}
