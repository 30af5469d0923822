package cn.m4399.operate;

import org.json.JSONObject;

public abstract class DigestProvider {
    protected abstract String digest(String payload);

    public String digestLower(String payload) {
        return HexUtil.encode(digest(payload)).toLowerCase();
    }

    public abstract JSONObject getJsonParams();

    public abstract String getSecret();
}
