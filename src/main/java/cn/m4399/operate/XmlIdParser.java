package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlIdParser {
    /**
     * Resolve the resource id from the attr 'id' of the current tag.
     *
     * @param parser The parser to resolve xml.
     * @return The resource id, or 0 if the tag has no 'id' attribute
     */
    static int readIdAttr(XmlResourceParser parser) {
        // Reads the first "id" attribute as a resource reference. Zero means there is no id, or it
        // is not a resource.
        int size = parser.getAttributeCount();
        for (int i = 0; i < size; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    /**
     * Walks the whole document and gives each tag with an id to every parser that accepts that id.
     * More than one parser can read the same tag.
     */
    private void parseXml(int viewId, ResParser... parsers)
            throws XmlPullParserException, IOException {
        XmlResourceParser parser = Res.resource().getXml(viewId);

        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                int res = readIdAttr(parser);
                if (res != 0) {
                    for (ResParser p : parsers) {
                        if (p.acceptTag(res)) {
                            p.readAttributes(parser);
                        }
                    }
                }
            }
            parser.next();
        }
    }

    /**
     * Parse errors are only printed, so parsers may see a partial document.
     */
    public void parse(int viewId, ResParser... parsers) {
        try {
            parseXml(viewId, parsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
