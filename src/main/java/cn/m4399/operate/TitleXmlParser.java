/*
 * Reads the title text size and color from an XML resource: parseXml walks every start tag, picks
 * the ones whose id attribute is the ct_account_webview_title id, and onAttribute keeps their
 * textSize and textColor values.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TitleXmlParser extends ResParser {
    int titleTextSize;
    int titleTextColor;

    @Override
    boolean acceptTag(int id) {
        return Res.id("ct_account_webview_title") == id;
    }

    /**
     * Parse errors are only printed, so the fields keep their previous values, 0 if never set.
     */
    void parseSafely(int id) {
        try {
            parseXml(id);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseXml(int id) throws XmlPullParserException, IOException {
        XmlResourceParser parser = Res.resource().getXml(id);
        // The loop advances one event at a time until END_DOCUMENT, so every matching tag is read
        // and a later match overwrites earlier values.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                int attr = XmlIdParser.readIdAttr(parser);
                // Tags without an id attribute give 0 and are skipped.
                if (attr != 0 && acceptTag(attr)) {
                    readAttributes(parser);
                }
            }
            parser.next();
        }
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            titleTextSize = parseSp(value, 16);
        } else if ("textColor".equals(name)) {
            titleTextColor = parseColor(value, 0xff333333);
        }
    }

    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTextSize +
                ", titleTvColor=" + titleTextColor +
                '}';
    }
}
