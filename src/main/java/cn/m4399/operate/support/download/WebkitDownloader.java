/*
 * Routes WebView download requests through a per-URL UrlProjection and acts on the status of the
 * projection tracked for that URL. An installed file or a running download only shows a toast. A
 * finished download whose file still exists is installed, and every other case starts a download
 * through the projection. The static projections map is the shared state: lookups read it, and the
 * completion receiver walks every entry to refresh its state, file path and file name from
 * DownloadManager. init must run with a Context before completion broadcasts can update any
 * projection.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WebKit 下载工具代理
 */
public class WebkitDownloader implements DownloadListener {
    /**
     * Keyed by origin URL. LinkedHashMap keeps insertion order, so the completion receiver visits
     * entries in the order they were put in.
     */
    static final Map<String, UrlProjection> projections = new LinkedHashMap<>();
    public static final int STATUS_FAILED = DownloadManager.STATUS_FAILED;
    /**
     * Not a DownloadManager status value. DownloadManager uses 1, 2, 4, 8 and 16, so 0 cannot
     * clash with them.
     */
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_PAUSED = DownloadManager.STATUS_PAUSED;
    public static final int STATUS_PENDING = DownloadManager.STATUS_PENDING;
    public static final int STATUS_RUNNING = DownloadManager.STATUS_RUNNING;
    public static final int STATUS_SUCCESSFUL = DownloadManager.STATUS_SUCCESSFUL;

    /**
     * Returns the tracked projection for the URL, or else a fresh one that is not put into the
     * map, so callers never get null.
     */
    public static UrlProjection getProjection(String url) {
        UrlProjection projection = projections.get(url);
        if (projection != null) {
            return projection;
        }

        return new UrlProjection(url);
    }


    /**
     * Registers on the application context so the receiver is not tied to the lifetime of the
     * passed component. Each call registers one more receiver.
     */
    public static void init(Context context) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a runtime receiver must declare whether it is exported. RECEIVER_EXPORTED
        // lets it get the completion broadcast sent by the system download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            context.getApplicationContext().registerReceiver(
                    new DownloadCompleteReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter);
        }
    }

    /**
     * Chooses by the status of the tracked projection for the same URL and installs its file; a
     * new download goes through the passed-in one.
     */
    protected void handleProjection(UrlProjection projection) {
        // The status is read from the tracked instance, but downloads are started on the passed
        // instance, which may carry a package name.
        UrlProjection tracked = getProjection(projection.originUrl);
        switch (tracked.status()) {
            case STATUS_INSTALLED:
                ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                break;
            case STATUS_RUNNING:
                ActivityExt.toast(Res.string("m4399_download_toast_running"));
                break;
            case STATUS_SUCCESSFUL:
                // The stored record can say successful even though the file has since been
                // deleted. In that case the download is requested again instead of installed.
                File apk = new File(tracked.filePath);
                if (apk.exists()) {
                    // When App.install returns false, a different toast is shown in place of the
                    // success toast.
                    if (App.install(tracked.filePath)) {
                        ActivityExt.toast(Res.string("m4399_download_toast_success"));
                    } else {
                        ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                    }
                } else {
                    ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                    projection.download();
                }
                break;
            // Covers pending, paused, failed and any other status value: a new download is
            // requested first, then the pending toast is shown.
            default:
                projection.download();
                ActivityExt.toast(Res.string("m4399_download_toast_pending"));
        }
    }

    @Override
    public void onDownloadStart(String url, String ua, String contentDisposition, String mimetype, long len) {
        // Only the URL is used. User agent, content disposition, MIME type and length are ignored.
        startDownload(url);
    }

    public void startDownload(String uri) {
        UrlProjection projection = new UrlProjection(uri);

        handleProjection(projection);
    }

    public void startDownload(String uri, String pkgName) {
        UrlProjection projection = new UrlProjection(uri);
        // The package name is set before the status check, so a download started from
        // handleProjection carries it.
        projection.pkgName(pkgName);

        handleProjection(projection);
    }


    /**
     * A fresh projection gets the given package name. A tracked one is returned as stored, and the
     * pkgName argument is not applied to it.
     */
    public static UrlProjection getProjection(String uri, String pkgName) {
        UrlProjection projection = projections.get(uri);
        if (projection != null) {
            return projection;
        }

        projection = new UrlProjection(uri);
        projection.pkgName(pkgName);

        return projection;
    }

    /**
     * Ignores the download id in the broadcast, so every completion re-queries every tracked
     * projection.
     */
    private static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            for (Map.Entry<String, UrlProjection> kv : projections.entrySet()) {
                UrlProjection projection = kv.getValue();
                // Map 不好通过相关信息查找，只能循环一遍查询
                DownloadManager.Query query = new DownloadManager.Query();
                // Each projection is looked up by its own DownloadManager request id.
                query.setFilterById(projection.requestId);
                Cursor cursor = manager.query(query);
                // No row means DownloadManager has no record for that id, and the projection is
                // left unchanged.
                if (cursor.moveToFirst()) {
                    projection.state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath = null;
                    // Above API 23 the path is taken from COLUMN_LOCAL_URI. On API 23 and below,
                    // COLUMN_LOCAL_FILENAME is read directly.
                    if (Build.VERSION.SDK_INT > 23) {
                        String fileLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (fileLocalUri != null) {
                            filePath = Uri.parse(fileLocalUri).getPath();
                        }
                    } else {
                        filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filePath != null) {
                        projection.filePath = filePath;
                        // Takes the text after the last slash, for example
                        // "/sdcard/Download/game.apk" gives "game.apk". With no slash, lastIndexOf
                        // returns -1 and the whole path is kept.
                        projection.fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }

                    AlContext.supportLog.v("Receive download completed: {0}", projection);
                }
                // Closed on each pass, whether or not a row was found.
                cursor.close();
            }
        }
    }
}
