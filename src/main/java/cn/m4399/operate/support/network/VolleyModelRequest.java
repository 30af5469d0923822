/*
 * Runs a Request asynchronously on the shared Volley queue and delivers a typed ResponseModel
 * result. request logs and enqueues a JsonModelRequest. Volley then calls parseNetworkResponse,
 * which decodes the body to JSON and records the HTTP status, and later deliverResponse, which
 * hands that status and JSON to Response.toResult. Failures at any stage go to the error listener.
 * There errorResult maps the VolleyError type to the 181-188 codes, and the HTTP status, if there
 * is one, is reported to the recovery component.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {
    public <T extends ResponseModel> void request(final Request request,
                                                  final Class<T> clazz,
                                                  final AlListener<T> listener) {
        request.print();

        NetworkContext.queue.add(new JsonModelRequest<>(request, clazz, listener));
    }

    /**
     * Logs the server's error body when logging is on. Failures of that logging are swallowed so
     * the mapping below still happens.
     */
    static AlResult<?> errorResult(boolean logging, VolleyError error) {
        // Print the error content which returned by server, if has.
        error.printStackTrace();
        final NetworkResponse response = error.networkResponse;
        if (logging) {
            if (response != null) {
                try {
                    final String errContent = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    NetworkContext.networkLog.v("\nVolleyError: {0}, \n\tContent-length: {1} \n\tNetworkTime(ms): " +
                                    "{2} \n\tHeaders:{3} \n\tBody: {4}",
                            response.statusCode, errContent.length(),
                            error.getNetworkTimeMs(), response.headers, errContent);
                } catch (Exception e) {
                    // Nothing to do here.
                }
            } else {
                NetworkContext.networkLog.v("VolleyError: NetworkTime {0} ms", error.getNetworkTimeMs());
            }
        }

        // Get the error code for business logic.
        if (error instanceof AuthFailureError) {
            // Order matters here. In Volley, NoConnectionError is a NetworkError subclass and
            // ClientError is a ServerError subclass, so each subclass is tested before its parent.
            // Reordering would fold them into 183 or 186.
            return new AlResult<>(181,
                    false, Res.string("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            return new AlResult<>(182,
                    false, Res.string("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            return new AlResult<>(184,
                    false, Res.string("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            return new AlResult<>(183,
                    false, Res.string("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            return new AlResult<>(185,
                    false, Res.string("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            return new AlResult<>(186,
                    false, Res.string("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            return new AlResult<>(187,
                    false, Res.string("m4399_network_error_timeout"));
        }

        // Map any other VolleyError to the normal error.
        return new AlResult<>(188,
                false, Res.string("m4399_network_error_normal"));
    }

    private static class JsonModelRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {
        final Request request;
        final AlListener<T> listener;
        final Class<T> clazz;

        /**
         * Written by parseNetworkResponse before it returns success and read by deliverResponse,
         * so the delivered result carries the status of the same response.
         */
        int statusCode;

        JsonModelRequest(final Request request, final Class<T> clazz, final AlListener<T> listener) {
            // request.url() here runs the recovery lookup and appends the query params, fixing the
            // address once at construction.
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // listener must be non-null, since errors always reach it; deliverResponse, by
                    // contrast, tolerates null.
                    listener.onFinished(new AlResult<>(VolleyModelRequest.errorResult(request.logging, error)));

                    // Only errors that carry a server response, such as a 500, are reported;
                    // timeouts and lost connections without one are not.
                    if (error.networkResponse != null) {
                        NetworkContext.recovery().reportHttp(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.clazz = clazz;
            this.listener = listener;

            // 设置超时
            setRetryPolicy(NetworkContext.retryPolicy());
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (listener != null) {
                // Success is decided by the model's isSuccess on the stored status and the JSON,
                // not by the HTTP outcome alone.
                final AlResult<T> data = Response.toResult(statusCode, response, clazz);

                listener.onFinished(data);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // A copy, so changes Volley makes to the map do not reach the Request's headers.
            return new HashMap<>(this.request.headers());
        }

        /**
         * 传递请求参数
         *
         * @return 请求的参数
         */
        @Override
        protected Map<String, String> getParams() {
            // The form body; it stays null if no body was set.
            return this.request.body();
        }

        /**
         * 解析服务器返回的数据。
         */
        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                final String json;
                // Method 4 gets an empty JSON object instead of the body.
                if (request.method() == 4) {
                    json = "{}";
                } else {
                    // The charset comes from Content-Type, or UTF-8 when none is given.
                    json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }
                if (request.loggable()) {
                    NetworkContext.networkLog.v("Response: {0}, \n\tContent-length: {1} \n\tHeaders:{2} \n\tBody: {3}",
                            response.statusCode, json.length(), response.headers, json);
                }

                statusCode = response.statusCode;
                // A body that is not a JSON object throws JSONException and becomes ParseError,
                // which errorResult maps to 185.
                return com.android.volley.Response.success(new JSONObject(json),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }
    }
}
