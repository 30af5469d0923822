/*
 * Keeps one static launcher config and uses it to start or resume the game box APK download.
 * loadConfig sets the config, and downloadGameBox resolves one redirect of the APK URL in the
 * background, writing the resolved link back into the config. The open methods return early while
 * the config is null, store the wording in the config's download dialog tips and hand a projection
 * of the URL to a WebkitDownloader. That downloader's callback installs a finished file, toasts
 * while a download runs, or otherwise shows the download dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GameBoxDownloader {
    /**
     * Static and null until loadConfig gets a non-null object; downloadGameBox does not check for
     * null.
     */
    private static LauncherConfig config;

    public static LauncherConfig getConfig() {
        return config;
    }

    public void downloadGameBox() {
        // The resolver runs only for a non-empty URL, and on the shared thread pool rather than
        // the serial AsyncTask queue.
        if (!TextUtils.isEmpty(config.apkDownloadUrl))
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.apkDownloadUrl);
    }

    public void loadConfig(JSONObject json) {
        // A null json keeps any earlier config rather than clearing it.
        if (json != null) {
            config = new LauncherConfig();
            config.parse(json);
        }
    }

    /**
     * The config's downloadAskMsg becomes the wording, and the resource string becomes the
     * fallback message.
     */
    public void openDefaultDownload(Activity a, boolean isGotoGameBox, int defaultDownloadMsg) {
        if (config == null) return;

        String msgForAppear = new TextBuilder().append(Res.getString(defaultDownloadMsg)).build();
        openDownloadWithTip(a, config.downloadAskMsg, isGotoGameBox, msgForAppear);
    }

    public void openDownload(final Activity activity, String wording, final boolean isGotoGameBox,
                             int defaultDownloadMsg) {
        if (config == null) return;

        String msgForAppear = new TextBuilder().append(Res.getString(defaultDownloadMsg)).build();
        UrlProjection projection = WebkitDownloader.getProjection(config.apkDownloadUrl);
        projection.pkgName("com.m4399.gamecenter");
        startBoxDownload(activity, projection, wording, isGotoGameBox, msgForAppear);
    }

    public void openDownloadWithTip(final Activity activity, String wording, final boolean isGotoGameBox,
                                      String defaultDownloadMsg) {
        if (config == null) return;

        UrlProjection projection = WebkitDownloader.getProjection(config.apkDownloadUrl);
        projection.pkgName("com.m4399.gamecenter");
        startBoxDownload(activity, projection, wording, isGotoGameBox, defaultDownloadMsg);
    }

    private void startBoxDownload(final Activity activity, UrlProjection projection, String wording,
                                final boolean isGotoGameBox, final String defaultDownloadMsg) {
        // The wording is written into the shared config's download dialog before the download
        // starts, so it is what that dialog shows.
        config.downloadDialog.tips = wording;
        new WebkitDownloader() {
            @Override
            protected void handleProjection(UrlProjection projection) {
                UrlProjection tracked = getProjection(projection.url());
                // status(isGotoGameBox) picks the case. A successful status whose file is still on
                // disk is installed, and one whose file is gone reopens the download dialog. A
                // running status only toasts, and any other status shows the dialog.
                int predictedStatus = tracked.status(isGotoGameBox);
                switch (predictedStatus) {
                    // finished
                    case STATUS_SUCCESSFUL:
                        File apk = new File(tracked.filepath());
                        if (apk.exists()) {
                            if (App.install(tracked.filepath())) {
                                ActivityExt.toast(Res.string("m4399_download_toast_success"));
                            } else {
                                ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                            }
                        } else {
                            new DownloadDialog(activity, projection,
                                    isGotoGameBox, defaultDownloadMsg)
                                            .show();
                        }
                        break;
                    // still downloading
                    case STATUS_RUNNING:
                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        break;
                    default:
                        new DownloadDialog(activity, projection, isGotoGameBox, defaultDownloadMsg)
                                .show();
                }
            }
        }.startDownload(projection.url());
    }

    private class RedirectResolver extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            try {
                // Redirects are not followed, so the Location header of the first hop is read.
                // Without a Location the original URL is kept, and on any exception the original
                // URL is returned.
                HttpURLConnection conn = Method.HEAD.openConnection(Request.head().api(params[0]));
                conn.setInstanceFollowRedirects(false);
                url = conn.getHeaderField("Location");
                if (TextUtils.isEmpty(url))
                    url = params[0];

                params[0] = url;
            } catch (Exception e) {
                ActionLauncher.logger.e("get gamebox download url failed {0}", e.getMessage());
                e.printStackTrace();
            }

            return url;
        }

        @Override
        protected void onPostExecute(String realLink) {
            if (!realLink.startsWith("http://") && !realLink.startsWith("https://")) {
                realLink = "https://" + realLink;
            }

            // This runs on the main thread after the background step, so later download calls use
            // the resolved link.
            config.apkDownloadUrl = realLink;
        }
    }
}
