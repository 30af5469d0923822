package cn.m4399.operate;

import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the privacy text tag of the auth layout, and after bindLink holds the privacy clauses:
 * their text, and the title and url of up to four links.
 */
class IconConfig extends ResParser {
    private static final int MAX_CLAUSES = 4;
    String iconId = "";
    /**
     * Holds the sp value of textSize, 12 by default.
     */
    int iconWidth = 12;
    /**
     * Holds the parsed textColor, 0xff999999 by default.
     */
    int iconHeight = 0xff999999;
    private int clauseColor = 0xff333333;
    private int marginRight;
    private final List<LinkText.PrivacyLink> links = new ArrayList<>();

    @Override
    boolean acceptTag(int tag) {
        return Res.id("ct_auth_privacy_text") == tag;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            // Each attribute keeps its default when the value cannot be parsed.
            iconWidth = parseSp(value, 12);
        } else if ("textColor".equals(name)) {
            iconHeight = parseColor(value, 0xff999999);
        } else if ("textColorLink".equals(name)) {
            clauseColor = parseColor(value, 0xff333333);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimen(value, 0);
        }
    }

    /**
     * Keeps the privacy links of the text, at most four, and joins their titles as the clause
     * text, e.g. "《A》、《B》".
     */
    void bindLink(LinkText link) {
        // Cleared first, so a second bind replaces the links rather than adding to them.
        links.clear();
        StringBuilder text = new StringBuilder();
        for (LinkText.Item item : link.getItems()) {
            // Links past the fourth are skipped; labels never count toward the four.
            if (item instanceof LinkText.PrivacyLink && links.size() < MAX_CLAUSES) {
                LinkText.PrivacyLink privacy = (LinkText.PrivacyLink) item;
                // The separator goes only between titles: two links give "《A》、《B》", one gives
                // "《A》", none gives "".
                text.append(links.isEmpty() ? "" : "、").append('《').append(privacy.getTitle()).append('》');
                links.add(privacy);
            }
        }
        iconId = text.toString();
    }

    /**
     * The title of link i, "" when there is none.
     */
    String iconIdAt(int i) {
        // Indices past the kept links give "", so callers may ask for all four slots.
        return i < links.size() ? links.get(i).getTitle() : "";
    }

    /**
     * The url of link i, "" when there is none.
     */
    String iconMarginAt(int i) {
        return i < links.size() ? links.get(i).getUrl() : "";
    }

    int defaultIconId() {
        return clauseColor;
    }

    int defaultIconMargin() {
        return marginRight;
    }
}
