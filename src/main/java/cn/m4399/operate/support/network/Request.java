/*
 * Builds an HTTP request by chaining setters for the address, query params, form body and headers,
 * then runs it either synchronously through HttpConnection or asynchronously through the Volley
 * wrappers. The static factories fix the method at construction, and the params and body maps are
 * created on first insert. url() applies the recovery lookup when recoverable is set and appends
 * the params. The flag set by loggable(Logger) decides whether print and the response printers
 * write anything.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request {
    public static final int TIMEOUT_CONNECTION = 45000;
    public static final int TIMEOUT_READ_STREAM = 45000;

    String url;
    Map<String, String> params;
    Map<String, String> body;
    boolean logging;
    /**
     * Defaults to true, so every request goes through the recovery lookup in url() unless
     * recoverable(false) is called.
     */
    boolean recoverable = true;
    final Headers headers;
    final Method method;

    protected Request(Method method) {
        this.method = method;
        this.headers = Headers.createDefault();
    }

    /**
     * Creates the map when it is null and returns it, so callers must store the result. An empty
     * name is ignored, and a null or empty value is stored as an empty string: (null, "a", null)
     * gives {a=""}.
     */
    static Map<String, String> putParam(Map<String, String> params, String name, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!TextUtils.isEmpty(name)) {
            params.put(name, TextUtils.isEmpty(value) ? "" : value);
        }
        return params;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    String contentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public Request body(String key, String value) {
        // Unlike params, a null value is dropped here, while an empty string still reaches
        // putParam.
        if (!TextUtils.isEmpty(key) && null != value) {
            this.body = putParam(this.body, key, value);
        }
        return this;
    }

    /**
     * Fire-and-forget: queues the request on the Volley raw path with a listener that ignores the
     * result.
     */
    public void commit() {
        this.execute(new AlListener<Response>() {
            @Override
            public void onFinished(final AlResult<Response> result) {
            }
        });
    }

    public Response execute() {
        return new HttpConnection().fetch(this);
    }

    public Request header(String key, String value) {
        this.headers.add(key, value);
        return this;
    }

    public Map<String, String> headers() {
        return this.headers.getHeaders();
    }

    public Request loggable(Logger log) {
        // Needs a non-null logger; logging is on only when that logger accepts FINER.
        this.logging = log.isLoggable(Level.FINER);
        return this;
    }

    public int method() {
        return method.value();
    }

    public Request params(String key, String value) {
        this.params = putParam(this.params, key, value);
        return this;
    }

    public void print() {
        if (this.loggable()) {
            final String url = this.url();
            final Map<String, String> header = this.headers.getHeaders();
            // Only POST logs the body, rendered by formatJsonBody.
            if (this.method.equals(Method.POST)) {
                NetworkContext.networkLog.v("{0} {1}\n\tHeaders:{2}\n \tBody: {3}", this.method.name, url, header,
                        formatJsonBody(this));
            } else {
                NetworkContext.networkLog.v("{0} {1}\n\tHeaders:{2}", this.method.name, url, header);
            }
        }
    }

    public Request recoverable(boolean recoverable) {
        this.recoverable = recoverable;
        return this;
    }

    public String url() {
        // Each call overwrites the stored url with the lookup result, so later calls look up an
        // address that was already looked up. Params are joined on every call but never stored.
        if (this.recoverable) {
            this.url = NetworkContext.recovery().lookup(this.url);
        }
        return Method.joinParams(this.url, this.params);
    }

    public <T extends ResponseModel> AlResult<T> execute(Class<T> clazz) {
        return new HttpConnection().fetch(this).interpret(clazz);
    }

    public Request header(Map<String, String> headers) {
        this.headers.addAll(headers);
        return this;
    }

    public boolean loggable() {
        return this.logging;
    }

    public Request params(Map<String, String> params) {
        this.params = putAllParams(this.params, params);

        return this;
    }

    public Request body(Map<String, String> body) {
        this.body = putAllParams(this.body, body);

        return this;
    }

    public Request header(Headers headers) {
        this.headers.addAll(headers.getHeaders());
        return this;
    }

    /**
     * A null base gives a new map and null params leave base as is; on duplicate keys the incoming
     * value wins.
     */
    static Map<String, String> putAllParams(Map<String, String> base, Map<String, String> params) {
        if (base == null) {
            base = new HashMap<>();
        }
        if (params != null) {
            base.putAll(params);
        }
        return base;
    }

    public Map<String, String> body() {
        return body;
    }

    public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
        new VolleyModelRequest().request(this, clazz, listener);
    }

    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * Returns the stored address with no recovery lookup and no params, unlike url().
     */
    protected String getUrl() {
        return url;
    }

    /**
     * Log-only rendering: keys are always quoted, digit-only values are left bare and other values
     * are quoted, with no escaping. For example, {n=12, s=ab} prints as {"n":12, "s":"ab"} in the
     * map's iteration order.
     */
    private static String formatJsonBody(Request request) {
        Map<String, String> params = request.body;
        if (params == null) {
            return "{}";
        }
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        if (!it.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        while (true) {
            Map.Entry<String, String> entry = it.next();
            String v = entry.getValue();
            // Checked before isDigitsOnly, which is true for an empty string, so empty values
            // print as "" rather than as nothing.
            if (TextUtils.isEmpty(v)) {
                v = "\"\"";
            } else if (!TextUtils.isDigitsOnly(v)) {
                v = '"' + v + '"';
            }
            sb.append('"');
            sb.append(entry.getKey());
            sb.append('"');
            sb.append(':');
            sb.append(v);
            if (!it.hasNext()) {
                break;
            }
            sb.append(',').append(' ');
        }
        return sb.append('}').toString();
    }
}
