/*
 * Holds typed settings in one concurrent map keyed by string, so several threads can read and
 * write it without outside locking. Each put ignores a null key, and a null value for reference
 * types, which keeps ConcurrentHashMap from throwing. Each getter with a default returns that
 * default when the key is null or absent. Two fixed keys hold a log object and the current config;
 * their getters hand back a fresh object that is not stored when nothing was put.
 */
package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

public class ConfigCache {

    /**
     * Values keep the boxed type of the put that wrote them, so a key must be read with the
     * matching getter: a key written by putLong and read by getInt throws ClassCastException on
     * the cast.
     */
    private ConcurrentHashMap<String, Object> values;

    public ConfigCache(int capacity) {
        values = new ConcurrentHashMap<>(capacity);
    }


    public void putBytes(String key, byte[] byt) {
        if (key != null && byt != null) {
            values.put(key, byt);
        }
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Returns null for a null or missing key; the stored array itself is returned.
     */
    public byte[] getBytes(String key) {
        if (key != null) {
            return (byte[]) values.get(key);
        }
        return null;
    }


    public String getString(String key, String defaultValue) {
        if (key != null && values.containsKey(key)) {
            return (String) values.get(key);
        } else {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        if (key != null) {
            values.put(key, value);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (key != null && values.containsKey(key)) {
            return (boolean) values.get(key);
        } else {
            return defaultValue;
        }
    }

    public void putInt(String key, int value) {
        if (key != null) {
            values.put(key, value);
        }
    }


    public void putLong(String key, long value) {
        if (key != null) {
            values.put(key, value);
        }
    }

    public int getInt(String key, int defaultValue) {
        if (key != null && values.containsKey(key)) {
            return (int) values.get(key);
        } else {
            return defaultValue;
        }
    }

    public void putLogBean(com.cmic.gen.sdk.d.b logBean) {
        if (logBean != null) {
            values.put("logBean", logBean);
        }
    }

    public com.cmic.gen.sdk.d.b getLogBean() {
        // A missing log bean yields a new empty instance on every call, and it is not stored, so
        // changes made to it are lost unless passed to putLogBean.
        com.cmic.gen.sdk.d.b logBean = (com.cmic.gen.sdk.d.b) values.get("logBean");
        if (logBean != null) {
            return logBean;
        } else {
            return new com.cmic.gen.sdk.d.b();
        }
    }

    public long getLong(String key, long defaultValue) {
        if (key != null && values.containsKey(key)) {
            return (long) values.get(key);
        } else {
            return defaultValue;
        }
    }

    public UmcConfig getCurrentConfig() {
        UmcConfig config = (UmcConfig) values.get("current_config");
        if (config != null) {
            return config;
        } else {
            // The default config is built and logged on each call and never stored, so this path
            // repeats until setCurrentConfig runs.
            CmccLogger.logError("UmcConfigBean为空", "请核查");
            return new UmcConfig.UmcConfigBuilder().build();
        }
    }

    public void setCurrentConfig(UmcConfig config) {
        if (config != null) {
            values.put("current_config", config);
        }
    }
}
