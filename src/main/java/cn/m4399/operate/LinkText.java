package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

/**
 * A text with placeholders (%1$s, %2$s, ...) and the items that fill them in order: plain
 * labels, or privacy links that open their page when clicked.
 */
public class LinkText {
    private final String format;
    private final Item[] items;

    public LinkText(String format, Item[] items) {
        this.format = format;
        this.items = items;
    }

    public LinkText(int formatRes, Item[] items) {
        this(Res.getString(formatRes), items);
    }

    public String getFormat() {
        return format;
    }

    public Item[] getItems() {
        return items;
    }

    /**
     * The text with each placeholder replaced by its item's text.
     */
    public String text() {
        // With null items the format gets no arguments, and String.format throws if it has
        // placeholders.
        Object[] args = new Object[null == items ? 0 : items.length];
        for (int i = 0; i < args.length; i++) {
            // A null item fills its placeholder with "". Arguments beyond the placeholders are
            // ignored by String.format.
            args[i] = null == items[i] ? "" : items[i].text;
        }
        return String.format(format, args);
    }

    /**
     * @return 0 when the text can be shown, else the message of what is wrong: no text, or a privacy
     * link without a title or an address.
     */
    public int validate() {
        // Returns a string resource id, not text; 0 means the text is valid.
        if (TextUtils.isEmpty(format)) {
            return Res.string("m4399_login_error_privacy_link");
        }
        if (null != items) {
            for (Item item : items) {
                // Only privacy links must have a title and url; labels may be empty.
                if (item instanceof PrivacyLink
                        && (TextUtils.isEmpty(item.text) || TextUtils.isEmpty(((PrivacyLink) item).url))) {
                    return Res.string("m4399_login_error_privacy_link");
                }
            }
        }
        return 0;
    }

    public abstract static class Item {
        final String text;
        /**
         * The text's color; 0 for the view's own.
         */
        final int color;

        Item(String text, int color) {
            // Null text is stored as "", so getText never returns null.
            this.text = null == text ? "" : text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Colors the whole text, and fills its placeholder with nothing.
     */
    public static class ColorText extends Item {
        public ColorText(int colorRes) {
            // The color is read from the resource when the item is built.
            super("", Res.getColor(colorRes));
        }
    }

    public static class Label extends Item {
        public Label(String text, int color) {
            super(text, color);
        }
    }

    /**
     * A placeholder left empty.
     */
    public static class Plain extends Label {
        public Plain(int color) {
            super("", color);
        }
    }

    public static class PrivacyLink extends Item {
        private final String url;

        public PrivacyLink(String title, int color, String url) {
            super(title, color);
            this.url = url;
        }

        public String getTitle() {
            return text;
        }

        public String getUrl() {
            return url;
        }
    }
}
