/*
 * Text helpers: formatting with HTML or styled spans, null-tolerant parsing of numbers and dates,
 * emptiness checks and clipboard writes. The span formatters substitute each span's subject into a
 * format string, then style the place where that subject first appears in the result. The parsing
 * methods fall back to a caller default, or to the current time, instead of throwing.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlText {
    public static final String NULL = "";

    /**
     * Each subject is located by its first occurrence in the formatted text; a missing subject
     * gives index -1, setSpan throws, and the remaining spans are skipped while the partly styled
     * text is still returned.
     */
    private static CharSequence applySpans(
            String formatted, Pair<String, CharacterStyle[]>... spans) {
        final SpannableStringBuilder text = new SpannableStringBuilder(formatted);
        try {
            for (Pair<String, CharacterStyle[]> span : spans) {
                final String subject = span.first;
                final int start = formatted.indexOf(subject);
                for (CharacterStyle style : span.second) {
                    // EXCLUSIVE_INCLUSIVE lets text inserted right after the subject take on the
                    // style.
                    text.setSpan(style, start, start + subject.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    public static CharSequence htmlFormat(int resId,
                                          Object... args) {
        return htmlFormat(Res.resource().getString(resId), args);
    }

    public static CharSequence htmlFormat(String format, Object... args) {
        // Formats with Locale.CHINA before parsing the HTML, so locale-sensitive conversions
        // follow that locale.
        return Html.fromHtml(String.format(Locale.CHINA, format, args));
    }

    public static boolean match(String origin, String regex) {
        return origin != null && origin.matches(regex);
    }

    public static boolean nonEmpty(CharSequence... txt) {
        // A null array is false, while an empty array passes the loop and is true.
        if (txt == null) {
            return false;
        }

        for (CharSequence t : txt) {
            if (TextUtils.isEmpty(t)) {
                return false;
            }
        }

        return true;
    }

    public static String safe(String text) {
        return text == null ? NULL : text;
    }

    @SafeVarargs
    public static CharSequence spanFormat(int resId,
                                          Pair<String, CharacterStyle[]>... spans) {
        // Subjects become the format arguments in order: "%s beat %s" with subjects A and B gives
        // "A beat B", and A and B are then styled there.
        final Object[] args = new String[spans.length];
        for (int i = 0; i < spans.length; ++i) {
            args[i] = spans[i].first;
        }

        return applySpans(Res.getString(resId, args), spans);
    }

    public static CharSequence spanFormat(String format,
                                          Pair<String, CharacterStyle[]>... spans) {
        final Object[] args = new String[spans.length];
        for (int i = 0; i < spans.length; ++i) {
            args[i] = spans[i].first;
        }

        // Uses the default locale, unlike htmlFormat.
        return applySpans(String.format(format, args), spans);
    }

    public static String toDate(long timestamp, String template) {
        return new SimpleDateFormat(template, Locale.getDefault())
                .format(new Date(timestamp));
    }

    /**
     * Null or unparsable input returns defaultVal: "1.5" gives 1.5, while "x" gives defaultVal.
     */
    public static double toDouble(String value, double defaultVal) {
        if (null != value) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    /**
     * Same rule for int: "42" gives 42, while "4.2" or a value beyond int range gives defaultVal.
     */
    public static int toInteger(String value, int defaultVal) {
        if (null != value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    public static long toLong(String value, long defaultVal) {
        if (null != value) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    public static long toTimestamp(String dateString, String template) {
        try {
            final Date date = new SimpleDateFormat(template, Locale.getDefault())
                    .parse(dateString);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A null parse result or a ParseException yields the current time rather than an error
        // value.
        return new Date().getTime();
    }

    public static void writeClipboard(String text) {
        final ClipboardManager manager = (ClipboardManager)
                AlContext.appContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service the write is a silent no-op.
        if (manager == null) {
            return;
        }

        // Stored as plain text with an empty label.
        final ClipData clip = ClipData.newPlainText("", text);
        manager.setPrimaryClip(clip);
    }
}
