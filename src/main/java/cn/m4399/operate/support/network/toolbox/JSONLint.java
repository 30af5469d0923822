/*
 * Validates a JSONObject against an ordered list of rules, added through the chainable exist,
 * notEmpty, same and type methods. In each rule's key path, all keys but the last name nested
 * objects walked from the root, and the last names the value tested. on applies the rules in the
 * order added and returns false at the first rule whose parent object is missing or whose check
 * fails, logging which. With no rules, it returns true.
 */
package cn.m4399.operate.support.network.toolbox;

import android.text.TextUtils;

import cn.m4399.operate.support.network.NetworkContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONLint {
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Returns the object holding the path's last key; e.g. for path a, b, c it returns src.a.b,
     * and for a one-key path src itself. Returns null for an empty path, or when an intermediate
     * value is missing or not an object.
     */
    private JSONObject resolve(JSONObject src, String... path) {
        if (path == null || path.length <= 0) {
            return null;
        }

        JSONObject current = src;
        for (int i = 0; i < path.length - 1; i++) {
            if (current == null) {
                return null;
            }
            current = current.optJSONObject(path[i]);
        }
        return current;
    }

    public JSONLint exist(String... path) {
        rules.add(new ExistRule(path));
        return this;
    }

    public JSONLint notEmpty(String... path) {
        rules.add(new NotEmptyRule(path));
        return this;
    }

    public boolean on(JSONObject src) {
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                JSONObject target = resolve(src, rule.path);
                if (target == null) {
                    NetworkContext.networkLog.e("Retrieve '{0}' on src failed", Arrays.toString(rule.path));
                    return false;
                }
                if (!rule.check(target)) {
                    NetworkContext.networkLog.e("Check ''{0}'' not passed, at \"{1}\"", target, Arrays.toString(rule.path));
                    return false;
                }
            }
        }
        return true;
    }

    public JSONLint same(Object expect, String... path) {
        rules.add(new SameRule(expect, path));
        return this;
    }

    public JSONLint type(Class<?> type, String... path) {
        rules.add(new TypeRule(type, path));
        return this;
    }

    private static abstract class Rule {
        final String[] path;

        Rule(String[] path) {
            this.path = path;
        }

        /**
         * Paths must be non-empty; resolve already returns null for an empty one, so on fails
         * before check is reached.
         */
        String getKey() {
            return path[path.length - 1];
        }

        abstract boolean check(JSONObject object);
    }

    private static class ExistRule extends Rule {
        ExistRule(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject object) {
            // A key mapped to JSON null still exists, since opt returns JSONObject.NULL for it.
            return object.opt(getKey()) != null;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] path) {
            super(path);
            this.type = type;
        }

        @Override
        public boolean check(JSONObject object) {
            Object value = object.opt(getKey());
            return type.isInstance(value);
        }
    }

    /**
     * Empty strings and empty arrays fail; other present values pass, including empty objects, 0,
     * false and JSONObject.NULL.
     */
    private static class NotEmptyRule extends Rule {
        NotEmptyRule(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject object) {
            Object value = object.opt(getKey());
            if (value == null) {
                return false;
            }

            if (value instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(value));
            } else if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }

            return true;
        }
    }

    /**
     * String values are compared with the expected value's string form, so expecting the number 1
     * matches "1". Other values need equals, so a missing key only matches a null expectation.
     */
    private static class SameRule extends Rule {
        final Object expect;

        SameRule(Object expect, String[] path) {
            super(path);
            this.expect = expect;
        }

        @Override
        boolean check(JSONObject object) {
            Object value = object.opt(getKey());
            if (value instanceof String) {
                return value.equals(String.valueOf(expect));
            }

            return (expect == null && value == null) || (expect != null && expect.equals(value));
        }
    }
}
