/*
 * Reads a currency name and rate from a JSON object once, at construction, into final fields.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class Currency {
    public final String name;
    public final int rate;

    public Currency(JSONObject context) {
        // Missing keys fall back to an empty name and a rate of 1.
        name = context.optString("currency_name", "");
        rate = context.optInt("currency_rate", 1);
    }

    @Override
    public String toString() {
        return "Currency{" +
                "name='" + name + '\'' +
                ", rate=" + rate +
                '}';
    }
}
