package cn.m4399.operate.support;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map built by chained puts, keeping the order in which keys were first put.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Putting a key again replaces its value but keeps its first position; returns this so puts
     * can chain.
     */
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * The value for the key, or the default when the key is absent or holds null.
     */
    public V opt(K key, V def) {
        final V value = get(key);
        return value == null ? def : value;
    }

    public String optString(K key, String def) {
        final V value = get(key);
        // Other values go through String.valueOf, so the number 1 gives "1"; a stored null gives
        // the default.
        return value == null ? def : String.valueOf(value);
    }

    /**
     * The value when it is a JSONObject, null otherwise.
     */
    public JSONObject optJSONObject(K key) {
        final V value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Each entry formatted with fmt (key first, then value) and joined with sep, for example
     * string("%s=%s", "\n") gives "a=1\nb=2".
     */
    public String string(String fmt, String sep) {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            // The separator goes only between entries, so an empty map gives "".
            if (builder.length() > 0) {
                builder.append(sep);
            }
            builder.append(String.format(fmt, entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }

    public JSONObject jsonfy() {
        final JSONObject json = new JSONObject();
        for (Map.Entry<K, V> entry : entrySet()) {
            try {
                // A null value is put as JSONObject.NULL so its key still appears; keys become
                // strings, a null key as "null".
                json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                // An entry JSONObject rejects, such as a NaN number, is left out and the rest
                // still go in.
                e.printStackTrace();
            }
        }
        return json;
    }
}
