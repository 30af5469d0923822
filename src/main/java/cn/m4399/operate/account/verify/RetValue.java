package cn.m4399.operate.account.verify;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The values of a passed check, sent back to the server as JSON in "captcha".
 */
public class RetValue extends HashMap<String, String> {

    /**
     * Returns this so that puts can be chained. A repeated key keeps the last value.
     */
    public RetValue chain(String key, String value) {
        put(key, value);
        return this;
    }

    public String jsonfy() {
        return new JSONObject(this).toString();
    }
}
