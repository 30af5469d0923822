/*
 * Performs one blocking HTTP exchange for a Request and packs the outcome into a Response. fetch
 * opens the connection through the request's method and turns the HTTP status into an internal
 * code via errorCodeFor. It reports that status to the recovery component, then copies the headers
 * and, when shouldReadBody allows, reads the whole body into memory. Code 0 with succeeded set
 * marks success, while unknown-host, timeout and other I/O failures become 184, 187 and 185. The
 * finally block releases the stream, the connection and the buffer on every path past the
 * connection check.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpConnection {
    private static final int STATUS_CONTINUE = 100;
    /**
     * Size of each read call only; the whole body is still collected in memory.
     */
    private static final int BUFFER_SIZE = 16 * 1024; // 16 KiB

    /**
     * Make an HTTP request with given params and retrieve a response synchronously.
     */
    public Response fetch(final Request request) {
        ByteArrayOutputStream bufferer = null;
        InputStream inputStream = null;

        // Print the request which has been created.
        request.print();

        HttpURLConnection conn = null;
        try {
            conn = request.method.openConnection(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Opening either threw (logged above) or gave nothing. Returning here also keeps the
        // finally block below from calling disconnect on null.
        if (conn == null) {
            return new Response().setStatusCode(184);
        }

        Response response = new Response();
        try {
            int responseCode = conn.getResponseCode();

            int error = errorCodeFor(responseCode);
            // The status is reported before the error check, so failing statuses reach the
            // recovery component too.
            NetworkContext.recovery().reportHttp(request.url, responseCode);
            // Error paths return without calling response.print, so they are never logged.
            if (error != 0) {
                // Make a error response.
                return response.setStatusCode(error).setResponseCode(responseCode);
            } else {
                Map<String, String> headers = new HashMap<>();
                // Only the first value of a repeated header is kept. The null key, which
                // HttpURLConnection uses for the status line, is skipped.
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() == null) {
                        continue;
                    }

                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
                response = response.setHeaders(headers).setResponseCode(responseCode);

                // Check to see if the response code indicates that we should return a body.
                if (!shouldReadBody(request.method.value(), responseCode)) {
                    response.setStatusCode(0).setSucceeded(true);
                    // Print the response in debug mode.
                    response.print(request.logging);
                    return response;
                }

                inputStream = this.openInputStream(conn);

                if (inputStream != null) {
                    bufferer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];

                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        bufferer.write(buffer, 0, count);
                    }

                    // getContentLength is -1 when the server sends no length; Response.length then
                    // falls back to the byte count.
                    response.setData(bufferer.toByteArray(), conn.getContentLength())
                            .setSucceeded(true);
                } else {
                    // No stream to read from
                    return response.setStatusCode(183);
                }
            }
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            response.setStatusCode(184);
        } catch (SocketTimeoutException toe) {
            toe.printStackTrace();
            response.setStatusCode(187);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            response.setStatusCode(185);
        } finally {
            SdkIO.close(inputStream);
            conn.disconnect();
            SdkIO.close(bufferer);
        }

        response.print(request.logging);
        return response;
    }

    /**
     * True unless the method is HEAD or the status is 100-199, 204 or 304. For example, GET with
     * 200 gives true and GET with 101 gives false.
     */
    private static boolean shouldReadBody(int method, int statusCode) {
        return method != Method.HEAD.value() && (STATUS_CONTINUE > statusCode || statusCode >= 200)
                && statusCode != 204 && statusCode != 304;
    }

    private InputStream openInputStream(HttpURLConnection conn) {
        InputStream inputStream;
        try {
            // If getInputStream throws, the error stream is used instead; it can be null, which
            // fetch turns into code 183.
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to the error stream, which may be null.
            inputStream = conn.getErrorStream();
        }
        return inputStream;
    }

    private static int errorCodeFor(int status) {
        int error;
        // -1 gives 183, 401 and 403 give 181, and any other 4xx or 5xx gives 182. Everything else,
        // including 3xx, gives 0.
        if (status == -1) {
            error = 183;
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                status == HttpURLConnection.HTTP_FORBIDDEN) {
            error = 181;
        } else if (status >= 400 &&
                status <= 499) {
            error = 182;
        } else if (status >= 500 &&
                status <= 599) {
            error = 182;
        } else {
            error = 0;
        }
        return error;
    }
}
