/*
 * Turns the privacy link text of an auth UI config into a styled SpannableString in two passes.
 * First, every color item with a nonzero color paints the whole text. Then each item is searched
 * for in order, colored, and, for privacy links, made clickable without underline. Subclasses
 * supply the activity for a clicked widget and what a click does with the link.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * Makes the privacy text of a login page: the privacy links are clickable and colored as their
 * items say.
 */
public abstract class PrivacySpanBuilder {

    public CharSequence build(AuthUiConfig config) {
        LinkText link = config.getPrivacyLink();
        String text = link.text();
        SpannableString spans = new SpannableString(text);
        LinkText.Item[] items = link.getItems();
        // Without items the text comes back plain, with no color or click spans.
        if (null == items) {
            return spans;
        }

        for (LinkText.Item item : items) {
            if (item instanceof LinkText.ColorText && item.getColor() != 0) {
                spans.setSpan(new ForegroundColorSpan(item.getColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The search start moves past each match, so items are matched in list order. Example: in
        // "A and B and A", items "A" and "A" match at 0 and then at 12.
        int from = 0;
        for (final LinkText.Item item : items) {
            if (null == item || item.getText().length() == 0) {
                continue;
            }
            int start = text.indexOf(item.getText(), from);
            // An item not found after the previous match is skipped and leaves the search start as
            // it was. An item that only occurs before an earlier match is therefore never styled.
            if (start < 0) {
                continue;
            }
            int end = start + item.getText().length();
            from = end;
            // A color of 0 means no color of its own.
            if (item.getColor() != 0) {
                spans.setSpan(new ForegroundColorSpan(item.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (item instanceof LinkText.PrivacyLink) {
                spans.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        onLinkClick(getActivity(widget), (LinkText.PrivacyLink) item);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        // The default draw state is not applied, so the link keeps the text color
                        // from the color spans rather than the paint's link color, and gets no
                        // underline.
                        paint.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spans;
    }

    /**
     * The activity that opens the privacy pages.
     */
    public abstract Activity getActivity(View widget);

    protected abstract void onLinkClick(Activity activity, LinkText.PrivacyLink link);
}
