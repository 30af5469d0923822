/*
 * Holds two blocks read from the function switches. parse hands the "heartbeat" and "anti_rules"
 * objects to their holders, and each holder returns at once when its block is missing, keeping its
 * current values. Within a block, an absent key falls back to the field's current value, so
 * defaults such as the 75-second interval hold until the server sends one.
 */
package cn.m4399.operate.provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anti-addiction heartbeat and prompt rules that the function switches carry.
 */
public class ServerSettings {
    public final Heartbeat heartbeat = new Heartbeat();
    public final AntiRules antiRules = new AntiRules();

    /**
     * data itself must not be null; only the two inner blocks may be missing.
     */
    void parse(JSONObject data) {
        heartbeat.parse(data.optJSONObject("heartbeat"));
        antiRules.parse(data.optJSONObject("anti_rules"));
    }

    public static class Heartbeat {
        /**
         * Seconds between two heartbeats.
         */
        public int interval = 75;
        public String ptid = "";
        public boolean signRequired;
        public String secret = "";
        public int maxRetries;
        public int retryDelaySeconds;

        void parse(JSONObject data) {
            if (null == data) {
                return;
            }
            interval = data.optInt("interval", interval);
            ptid = data.optString("ptid", ptid);
            signRequired = data.optBoolean("sign_required", signRequired);
            secret = data.optString("secret", secret);
            maxRetries = data.optInt("max_retries", maxRetries);
            retryDelaySeconds = data.optInt("retry_delay", retryDelaySeconds);
        }
    }

    public static class AntiRules {
        public boolean enabled;
        public int maxAttempts;
        public String title = "";
        public String content = "";
        /**
         * The prompt's buttons, at most two are shown; null when none is configured.
         */
        public RuleItem[] rules;

        void parse(JSONObject data) {
            if (null == data) {
                return;
            }
            enabled = data.optBoolean("enabled", enabled);
            maxAttempts = data.optInt("max_attempts", maxAttempts);
            title = data.optString("title", title);
            content = data.optString("content", content);
            // Unlike the scalars, rules is rebuilt whenever the array is present and kept when it
            // is absent. An empty array gives a zero-length array, and a non-object entry leaves a
            // null slot, so [{"label":"OK"},7] yields two slots with the second null.
            JSONArray items = data.optJSONArray("rules");
            if (null != items) {
                rules = new RuleItem[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (null != item) {
                        rules[i] = new RuleItem(item.optString("label"), item.optString("action"));
                    }
                }
            }
        }

        /**
         * A missing label or action reads as an empty string.
         */
        public static class RuleItem {
            public final String label;
            public final String action;

            RuleItem(String label, String action) {
                this.label = label;
                this.action = action;
            }
        }
    }
}
