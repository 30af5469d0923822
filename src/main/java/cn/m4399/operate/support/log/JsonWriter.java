/*
 * Writes a map as a single-line JSON object. String values are quoted and escaped, nested maps
 * become nested objects, and any other value is written unquoted through its string form. Each
 * entry is followed by a comma, and the last comma is cut off before the closing brace. The
 * platform line separator ends the text.
 */
package cn.m4399.operate.support.log;

import java.util.Map;
import java.util.Set;

class JsonWriter {
    private static final String QUOTE = "\"";
    private static final String COLON = ":";
    private static final String COMMA = ",";
    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "}";
    /**
     * Parallel to ESCAPED_CHAR_TARGETS: the char at index i is replaced by the string at the same
     * index.
     */
    private static final char[] ESCAPED_CHAR_SOURCES = {'\n', '\r', '\"'};
    private static final String[] ESCAPED_CHAR_TARGETS = {"\\n", "\\r", "\\\""};
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private void appendEntry(Object key, Object value, StringBuilder json) {
        // Nested maps are recursed into, so their values get the same escaping as top-level ones.
        if (value instanceof Map) {
            json.append(QUOTE).append(key).append(QUOTE).append(COLON).append(OPEN_BRACE);
            @SuppressWarnings("unchecked")
            Set<Map.Entry<Object, Object>> set = ((Map<Object, Object>) value).entrySet();
            for (Map.Entry<Object, Object> e : set) {
                appendEntry(e.getKey(), e.getValue(), json);
                json.append(COMMA);
            }

            // Removes the comma written after the last nested entry.
            json.replace(json.length() - 1, json.length(), "");
            json.append(CLOSE_BRACE);
        } else {
            appendPair(key, value, json);
        }
    }

    public String toJson(Map<String, Object> jsonMap) {
        StringBuilder json = new StringBuilder();
        json.append(OPEN_BRACE);
        for (Map.Entry<String, Object> e : jsonMap.entrySet()) {
            appendEntry(e.getKey(), e.getValue(), json);
            json.append(COMMA);
        }

        // Removes the comma after the last top-level entry. For example, {a=x, n=1} becomes
        // {"a":"x","n":1} plus the line separator.
        json.replace(json.length() - 1, json.length(), "");
        return json.append(CLOSE_BRACE).append(LINE_SEPARATOR).toString();
    }

    private void appendPair(Object key, Object value, StringBuilder json) {
        // Keys are written as given, without escaping.
        json.append(QUOTE).append(key).append(QUOTE).append(COLON);

        if (value instanceof String) {
            String escaped = escape((String) value);
            json.append(QUOTE).append(escaped).append(QUOTE);
        } else {
            // A null value is written as null, because StringBuilder appends the text "null" for a
            // null object.
            json.append(value);
        }
    }

    /**
     * Turns newline, carriage return and double quote into their backslash forms. For example,
     * "a\nb\tc" becomes a\\nb c, with the tab turned into a space.
     */
    private static String escape(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean append = true;
            for (int j = 0; j < ESCAPED_CHAR_SOURCES.length; j++) {
                if (ch == ESCAPED_CHAR_SOURCES[j]) {
                    sb.append(ESCAPED_CHAR_TARGETS[j]);
                    append = false;
                    break;
                }
            }

            if (append) {
                // Other control characters below 0x20, such as tab, become a space so the output
                // stays on one line.
                if (ch > 0x1F) {
                    sb.append(ch);
                } else {
                    sb.append(' ');
                }
            }
        }

        return sb.toString();
    }
}
