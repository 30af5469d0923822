/*
 * Resolves one HTTP redirect off the UI thread for a download url without .apk. It sends a HEAD
 * request with redirects disabled and writes the Location target into the arguments' url when that
 * target names an apk; it then always hands back to ResolveCallback on the UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class RedirectResolver implements Runnable {
    final String url;
    final JSONObject object;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean autoDownload;

    RedirectResolver(String url, JSONObject object, Activity activity, ProgressDialog dialog,
                     boolean autoDownload) {
        this.url = url;
        this.object = object;
        this.activity = activity;
        this.dialog = dialog;
        this.autoDownload = autoDownload;
    }

    @Override
    public void run() {
        try {
            // Reads a single redirect target without following it.
            HttpURLConnection c = Method.HEAD.openConnection(Request.head().api(url));
            c.setInstanceFollowRedirects(false);

            String location = c.getHeaderField("Location");
            if (!TextUtils.isEmpty(location))
                location = new URL(new URL(url), location).toString();
            // Keeps the original url when there is no target or the target lacks .apk.
            object.put("url",
                    (TextUtils.isEmpty(location) || !location.contains(".apk")) ? url : location);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finally ensures the dialog is dismissed and downloadApp runs even after a failed
            // request, with the url left unchanged.
            activity.runOnUiThread(new ResolveCallback(this));
        }
    }
}
