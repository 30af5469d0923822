package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The HTTP methods in use, with Volley's codes for them.
 */
public enum Method {
    /**
     * The codes must stay as Volley numbers them: GET 0, POST 1, HEAD 4.
     */
    GET(0, "GET"),
    POST(1, "POST"),
    HEAD(4, "HEAD");

    private final int value;
    public final String name;

    Method(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Volley's code, as com.android.volley.Request.Method has it.
     */
    public int value() {
        return value;
    }

    /**
     * Appends the params to the url as an encoded query, for example ("http://h/p", {a=1}) gives
     * "http://h/p?a=1"; a url that has a query already gets them after '&amp;'.
     */
    public static String joinParams(String url, Map<String, String> params) {
        final String query = encode(params);
        // Without params the url comes back unchanged, with no stray '?'.
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    static String encode(Map<String, String> params) {
        final StringBuilder builder = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    // Keys and values are form-encoded, for example {"a b": "x&y"} gives
                    // "a+b=x%26y".
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this is not expected to run.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    /**
     * Opens a connection for the request with its headers and timeouts. A POST sends its body
     * here; other methods come back unconnected, so callers may still change settings such as
     * redirects.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(request.url()).openConnection();
        conn.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        conn.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        conn.setUseCaches(false);
        conn.setRequestMethod(name);
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            // The length is counted in encoded bytes, not characters, as fixed-length streaming
            // needs.
            final byte[] body = encode(request.body()).getBytes("UTF-8");
            conn.setDoOutput(true);
            // Set after the request's headers, so it replaces any Content-Type among them.
            conn.setRequestProperty("Content-Type", request.contentType());
            // Must be set before the output stream is opened; getting the stream connects, after
            // which settings are fixed.
            conn.setFixedLengthStreamingMode(body.length);
            final OutputStream output = conn.getOutputStream();
            try {
                output.write(body);
            } finally {
                output.close();
            }
        }
        return conn;
    }
}
