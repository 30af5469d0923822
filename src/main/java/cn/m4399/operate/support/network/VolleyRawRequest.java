/*
 * Runs a Request on the shared Volley queue and delivers the raw reply as a Response instead of a
 * parsed model. parseNetworkResponse copies the status, headers and bytes into a Response.
 * deliverResponse then wraps it as AlResult.OK or BAD according to its succeeded flag. Errors
 * follow the same path as in VolleyModelRequest: errorResult maps the failure, and any HTTP status
 * is reported to the recovery component.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {
    public void request(final Request request, final AlListener<Response> listener) {
        request.print();

        NetworkContext.queue.add(new RawVolleyRequest(request, listener));
    }

    private static class RawVolleyRequest extends com.android.volley.Request<Response> {
        final Request request;
        final AlListener<Response> listener;

        RawVolleyRequest(final Request request, final AlListener<Response> listener) {
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onFinished(new AlResult<>(VolleyModelRequest.errorResult(request.logging, error)));

                    if (error.networkResponse != null) {
                        NetworkContext.recovery().reportHttp(request.url, error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.listener = listener;

            // 设置超时
            setRetryPolicy(NetworkContext.retryPolicy());
        }

        @Override
        protected synchronized void deliverResponse(final Response response) {
            // A response that is not a success still reaches the listener with its data, marked
            // BAD rather than routed to the error listener.
            final AlResult<Response> data = response.success()
                    ? new AlResult<>(AlResult.OK, response) : new AlResult<>(AlResult.BAD, response);

            listener.onFinished(data);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Copied so Volley cannot alter the Request's own headers.
            return new HashMap<>(this.request.headers());
        }

        /**
         * 传递请求参数
         *
         * @return 请求的参数
         */
        @Override
        protected Map<String, String> getParams() {
            return this.request.body();
        }

        /**
         * 解析服务器返回的数据。
         */
        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
            final Response result = new Response();
            // Here statusCode holds the HTTP status itself, and only exactly 200 counts as
            // success, so 204 is delivered as BAD. contentLength is the byte count.
            result.setStatusCode(response.statusCode).setSucceeded(response.statusCode == 200)
                    .setHeaders(response.headers).setData(response.data, response.data.length);

            result.print(request.logging);
            return com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
