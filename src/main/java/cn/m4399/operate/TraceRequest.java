/*
 * Volley request that posts a JSON trace report to a fixed stats endpoint. report wraps the given
 * objects in an array under the exception key, nests that under the game key inside "Msgs", and
 * queues the request. getBody and getHeaders send it as UTF-8 JSON, and the reply is only logged.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.network.NetworkContext;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraceRequest extends Request<String> {
	static final String TRACE_URL = "https://stat.example/trace/com.example.quicklogin/v1.0/android/";

	static final String ENCODING = "utf-8";
	final JSONObject body;

	public TraceRequest(JSONObject body) {
		// Errors are only printed, so callers get no notice of a failed report.
		super(Method.POST, TRACE_URL, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
		this.body = body;
	}

	public static void report(String ex, JSONObject... data) {
		try {
			JSONArray info = new JSONArray();
			// Array indexes follow argument order: report("e", a, b) gives
			// {"Msgs":{<gameKey>:{"e":[a,b]}}}.
			for (int i = 0; i < data.length; i++) {
				info.put(i, data[i]);
			}
			JSONObject hints = new JSONObject().put(
					"Msgs", new JSONObject().put(
							OneKeyMain.getInstance().getGameKey(),
							new JSONObject().put(ex, info)));

			NetworkContext.addRequest(new TraceRequest(hints));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body sends no payload.
			return body == null ? null : body.toString().getBytes(
					ENCODING);
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes"
							+ " of %s using %s",
					body, ENCODING);
			return null;
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("User-Agent", Headers.userAgent());
		return headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Decodes with the charset from the response headers, and falls back to the platform
			// default if that charset name is unsupported.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		// Cache headers from the response are kept for Volley's cache handling.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		// On success, only the sent body and the reply text are logged.
		AlLog.v("****** [report  request] %s", String.valueOf(body));
		AlLog.v("****** [report response] %s", response);
	}
}
