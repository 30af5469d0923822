/*
 * Holds one download request: the source URL, a file name taken from the URL's last path segment,
 * the target path under the main directory, the request id and an optional package name. download
 * starts the transfer through the system DownloadManager. It opens the URL with a view intent
 * instead when the directory cannot be made or the manager fails. It then registers the projection
 * in WebkitDownloader.projections under its URL. status combines the stored state with whether the
 * package is installed and whether the downloaded file still exists.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * Represents for the request of downloads, it is also called projection. Stores the parameters
 * need to request, and describes download status.
 */
public class UrlProjection {
    /**
     * Request id used when the URL was handed to a view intent instead of the DownloadManager.
     */
    private static final long INVALID_ID = -1L;
    // Status of the download.
    int state = 1;

    final String originUrl;
    String fileName;
    String filePath;
    long requestId;
    String packageName;

    UrlProjection(String url) {
        this.originUrl = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.filePath = AlContext.options().mainDir() + File.separator + this.fileName;
    }

    private static long enqueueDownload(String url, String filename) {
        DownloadManager manager = (DownloadManager) AlContext.appContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The manager saves the file under the app's external files directory, in a folder named
        // after sdkProgramName.
        request.setDestinationInExternalFilesDir(AlContext.appContext(),
                File.separator + AlContext.options().sdkProgramName + File.separator,
                filename);
        request.setDescription(Res.getString(Res.string("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", Headers.userAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        try {
            // A null manager, or any exception from enqueue, falls back to the view intent, which
            // returns INVALID_ID.
            if (manager != null) return manager.enqueue(request);

            AlContext.supportLog.v("DownloadManager invalid, use system intent instead");
            return startViewIntent(url);
        } catch (Exception e) {
            e.printStackTrace();
            AlContext.supportLog.v("Downloading by DownloadManager failed, " +
                    "use system intent instead");
            return startViewIntent(url);
        }
    }

    public void download() {
        if (SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir())) {
            requestId = enqueueDownload(originUrl, fileName);
        } else {
            // Without the main directory the system handles the URL, so requestId becomes
            // INVALID_ID and state is set to 1.
            requestId = startViewIntent(originUrl);
        }

        // Bind download matcher for webkit.
        state = requestId == INVALID_ID ? 1 : 2;
        WebkitDownloader.projections.put(originUrl, this);

        AlContext.supportLog.v("Download start: {0}, {1}, {2}", originUrl, requestId, fileName);
    }

    public String filepath() {
        return filePath;
    }

    public void pkgName(String pkgName) {
        packageName = pkgName;
    }

    public int status() {
        return status(false);
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + originUrl + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filePath + '\'' +
                ", pkgName='" + packageName + '\'' +
                ", status=" + state +
                '}';
    }

    public String url() {
        return originUrl;
    }

    /**
     * Calculates the real status according to the parameter and states.
     *
     * @param ignoreInstalled Ignore check app installed.
     * @return Real status at this time.
     */
    public int status(boolean ignoreInstalled) {
        // An installed package gives 0 unless ignoreInstalled is set; an empty package name skips
        // the installed check.
        if (ignoreInstalled
                || TextUtils.isEmpty(packageName)
                || !AlChecker.isAppInstalled(packageName)) {
            // Only state 8 gets the disk check; every other state is returned as stored.
            if (state == 8) {
                // A downloaded file that no longer exists counts as the initial state.
                if (filePath == null || !new File(filePath).exists())
                    return 1;
                return state;
            }
            return state;
        } else {
            return 0;
        }
    }

    private static long startViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
        // starts the intent.
        AlContext.appContext().startActivity(intent);
        return INVALID_ID;
    }
}
