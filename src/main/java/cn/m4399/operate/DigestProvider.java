/*
 * Base for signing support: subclasses give a digest, JSON parameters and a secret.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.security.Hex;

import org.json.JSONObject;

public abstract class DigestProvider {
    protected abstract String digest(String payload);

    /**
     * Hex-encodes the bytes of the subclass's digest string, in the platform charset, then
     * lowercases the result.
     */
    public String digestLower(String payload) {
        return new String(Hex.encodeHex(digest(payload).getBytes())).toLowerCase();
    }

    public abstract JSONObject getJsonParams();

    public abstract String getSecret();
}
