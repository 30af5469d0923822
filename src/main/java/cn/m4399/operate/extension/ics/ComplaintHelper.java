/*
 * Fetches a complaint page's title and URL from the game API and opens it in a report dialog.
 * showComplaintDialog calls fetchComplaintUrl, which shows a loading dialog, posts the shared
 * provider parameters plus the complaint type, and closes the loading dialog when the response
 * arrives. The caller's listener runs only on a successful response; a failure is shown as a toast
 * instead. ComplaintInfo decides success from the response body and parses the fields the dialog
 * needs.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.UrlUtil;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An API of in-game complaints.
 */
public class ComplaintHelper {
    private static final String GAME_URL_API = "https://m.gameapi.example/openapiv2/game-geturl.html";

    /**
     * Values sent as the "type" post parameter; showComplaintDialog always uses TYPE_COMPLAINT.
     */
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";
    /**
     * Show Complaints dialog.
     *
     * @param activity hosted activity
     * @param params   the plain post params
     */
    public static void showComplaintDialog(final Activity activity,
                                           final Map<String, String> params) {
        // The caller's params go only to the dialog, not to this request; the request builds its
        // own parameters from ProviderHub.
        fetchComplaintUrl(activity, TYPE_COMPLAINT,
                new AlListener<ComplaintInfo>() {
                    @Override
                    public void onFinished(AlResult<ComplaintInfo> result) {
                        // The listener is reached only through the success branch of
                        // fetchComplaintUrl, so data() holds parsed fields here.
                        final ComplaintInfo info = result.data();
                        // The SDK version is appended to the fetched URL as a query parameter so
                        // the page receives it on load.
                        new ReportViolationDialog(activity, params, info.title,
                                UrlUtil.appendQuery(info.url, "sdk_version=" + ProviderHub.getVersion()))
                                .show();
                    }
                });
    }

    /**
     * Fetch the URL of Complaints from server.
     * <p>
     * If an error is occurred, we would toast the error reason, otherwise tell listener the result.
     *
     * @param activity hosted activity
     * @param type     Type of Complaint
     * @param listener The listener handling response data, when it's valid
     */
    public static void fetchComplaintUrl(Activity activity,
                                         String type,
                                         final AlListener<ComplaintInfo> listener) {
        // The loading dialog stays up for the whole request and is dismissed in the response
        // callback, whether the request succeeded or failed.
        final ProgressDialog progressDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        progressDialog.show();

        // The type, state and top_bar entries are written into the map returned by ProviderHub and
        // then sent as the request body.
        final HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("type", type);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("top_bar", "1");

        Request.post()
                .api(GAME_URL_API)
                .body(params)
                .execute(ComplaintInfo.class, new AlListener<ComplaintInfo>() {
                    @Override
                    public void onFinished(AlResult<ComplaintInfo> result) {
                        // Dismissed before branching so the loading dialog closes on both success
                        // and failure.
                        progressDialog.dismiss();
                        if (result.success()) {
                            listener.onFinished(result);
                        } else {
                            // On failure the user sees the server or network message and the
                            // caller's listener is never called.
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    public static class ComplaintInfo implements ResponseModel {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int statusCode, JSONObject data) {
            // Success depends on the JSON "code" field, not the HTTP status; a body without "code"
            // reads as 0 and counts as failure.
            return data.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data) {
            // Missing fields become empty strings rather than null, so the dialog and appendQuery
            // never receive null.
            title = data.optString("title", "");
            url = data.optString("url", "");
        }
    }
}
