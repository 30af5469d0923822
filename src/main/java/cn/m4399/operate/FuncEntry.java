/*
 * Name and function pair read from a JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class FuncEntry {
    private String name;
    private String func;

    FuncEntry parse(JSONObject obj) {
        // A null object returns a fresh entry with null fields and leaves this one untouched.
        // Otherwise this entry is filled in place, with "" for missing keys.
        if (obj == null) return new FuncEntry();

        this.name = obj.optString("name", "");
        this.func = obj.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFunc() {
        return func;
    }
}
