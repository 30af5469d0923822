/*
 * Holds the outcome of one HTTP exchange and turns it into text, JSON or a typed AlResult.
 * HttpConnection and VolleyRawRequest fill it through the package-private setters. statusCode is
 * the code read by code() and message(), and responseCode is the HTTP status read by status() and
 * interpret. content decodes the bytes with the charset from Content-Type, and json parses that
 * text only when succeeded is set. toResult lets a ResponseModel decide success and parse the
 * payload.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    /**
     * Maps internal codes to string resource ids for message(); 188 has no entry and falls back to
     * the normal message there.
     */
    public static final ChainedMap<Integer, Integer> ErrorMessages = new ChainedMap<Integer, Integer>()
            .chain(181, Res.string("m4399_network_error_auth_failure"))
            .chain(182, Res.string("m4399_network_error_client"))
            .chain(184, Res.string("m4399_network_error_no_connection"))
            .chain(183, Res.string("m4399_network_error_network"))
            .chain(185, Res.string("m4399_network_error_parse"))
            .chain(186, Res.string("m4399_network_error_server"))
            .chain(187, Res.string("m4399_network_error_timeout"));

    private boolean succeeded = false;

    private int statusCode;
    private int responseCode;

    private Map<String, String> responseHeaders;
    private byte[] rawData;
    private long contentLength;

    /**
     * Starts with an empty array, so length and print do not see null data before setData.
     */
    public Response() {
        rawData = new byte[0];
        contentLength = 0;
    }

    Response setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;

        return this;
    }

    Response setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    Response setResponseCode(int statusCode) {
        this.responseCode = statusCode;
        return this;
    }

    Response setHeaders(Map<String, String> headers) {
        this.responseHeaders = headers;
        return this;
    }

    Response setData(byte[] data, long contentLength) {
        this.rawData = data;
        this.contentLength = contentLength;
        return this;
    }

    public final int code() {
        return statusCode;
    }

    public String content() {
        String body = null;
        try {
            if (rawData != null) {
                // Uses getCharset, so a charset name the platform does not support lands in the
                // catch and null is returned.
                body = new String(rawData, this.getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }

    public final byte[] data() {
        return rawData;
    }

    public final Map<String, String> headers() {
        return responseHeaders;
    }

    public <T extends ResponseModel> AlResult<T> interpret(Class<T> clazz) {
        return toResult(responseCode, json(), clazz);
    }

    public JSONObject json() {
        if (success()) {
            try {
                // Returns null when the response did not succeed or parsing fails, and toResult
                // turns that into code 188.
                return new JSONObject(content());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final long length() {
        // -1 means no length was given; for example, -1 with 512 bytes read returns 512.
        return contentLength == -1 ? rawData.length : contentLength;
    }

    public String message() {
        // Only 0 returns "success"; any other code without an entry in ErrorMessages gets the
        // normal error message.
        if (statusCode == 0) {
            return "success";
        }
        return AlContext.appContext().getString(ErrorMessages.opt(statusCode,
                Res.string("m4399_network_error_normal")));
    }

    public void print(boolean logging) {
        if (logging) {
            // Image bodies are not printed, only their sizes and headers. getContentType returns
            // "" rather than null, so contains always has a string to search.
            if (this.getContentType().contains("image")) {
                NetworkContext.networkLog.v("Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3}",
                        statusCode, contentLength, rawData.length, responseHeaders);
            } else {
                NetworkContext.networkLog.v("Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3} \n\tBody: {4}",
                        statusCode, contentLength, rawData.length, responseHeaders, content());
            }
        }
    }

    public int status() {
        return responseCode;
    }

    public boolean success() {
        return succeeded;
    }

    @Override
    public String toString() {
        return "Response{"
                + "mStatusCode=" + statusCode
                + ", mHeaders=" + responseHeaders
                + ", mContentLength=" + contentLength
                + '}';
    }

    static <T extends ResponseModel> AlResult<T> toResult(int status, JSONObject json, Class<T> clazz) {
        // If Reflect yields no model instance, or json is null, the result is code 188 with the
        // parse message.
        final T model = Reflect.newInstance(clazz);
        if (null == model || json == null) {
            return new AlResult<>(188,
                    false, Res.string("m4399_network_error_parse"));
        }
        // On success the "result" object is parsed if present, otherwise the whole JSON. The code
        // defaults to 0 and the message to "success".
        if (model.isSuccess(status, json)) {
            // For example: json.result
            final JSONObject result = json.optJSONObject("result");
            model.parse(result == null ? json : result);

            return new AlResult<>(json.optInt("code"), true,
                    json.optString("message", "success"), model);
        } else {
            // isNull is true both for a missing key and for JSON null, so either case gives 188.
            int code = json.isNull("code") ? 188 : json.optInt("code");
            return new AlResult<>(code, false, json.optString("message",
                    Res.getString(Res.string("m4399_network_error_normal"))));
        }
    }

    String getCharset() {
        final String contentType = this.getContentType();
        final String charsetKey = "=";
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            // Scans only the parameters after the media type: "text/html; charset=GBK" yields GBK.
            // The key match is case-sensitive, and anything unmatched falls back to UTF-8.
            String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                final String pair = params[i].trim();
                String[] kv = pair.split(charsetKey, 0);
                if (kv.length == 2 && kv[0].equals("charset")) {
                    return kv[1];
                }
            }
        }
        return "UTF-8";
    }

    private String getContentType() {
        if (responseHeaders != null) {
            // Exact-key lookup, so a header stored under another casing is not found and "" is
            // returned.
            final String contentType = responseHeaders.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                return contentType;
            }
        }
        return "";
    }
}
