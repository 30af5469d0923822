/*
 * Fetches the apk named by an ExternalDescriptor into its local path and verifies it by MD5. Each
 * path through run ends in one listener call. If a local file already matches the expected MD5,
 * the network is skipped. Otherwise a HEAD request gets the size, then a GET sends a Range
 * starting at the bytes already on disk. A 206 reply is appended to the file and a full reply
 * overwrites it. The MD5 check after writing decides success, and any exception deletes the local
 * file.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Download the external dll to {@link DllLoader#getDllDir}.
 */
class DllDownloader implements Runnable {

    private static final int STATUS_OK = 0;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    private final DllChecker.ExternalDescriptor task;
    private final AlListener<Void> listener;
    // Valid content length of dll.
    private long contentLength = 0;

    /**
     * Construct with a task.
     *
     * @param task     - the task to download.
     * @param listener - listener when task complete.
     */
    public DllDownloader(DllChecker.ExternalDescriptor task, AlListener<Void> listener) {
        this.task = task;
        this.listener = listener;
    }

    /**
     * The HTTPS and HTTP branches get identical settings. Redirects are not followed, so a
     * redirecting link fails the 200 check in fetchContentLength.
     */
    private HttpURLConnection openConnection(final String link) throws IOException {
        HttpURLConnection urlc;
        final URL url = new URL(link);
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            urlc = (HttpsURLConnection) url.openConnection();
        } else {
            urlc = (HttpURLConnection) url.openConnection();
        }
        urlc.setConnectTimeout(CONNECT_TIMEOUT);
        urlc.setRequestProperty("Charset", "UTF-8");
        // Forbid using gzip.
        urlc.setRequestProperty("Accept-Encoding", "");
        urlc.setRequestProperty("User-Agent", Headers.userAgent());
        urlc.setInstanceFollowRedirects(false);
        return urlc;
    }

    /**
     * Sends HEAD and stores the Content-Length header into contentLength; only a 200 reply counts.
     * A missing or non-numeric header makes Long.parseLong throw inside the try, so the method
     * returns false.
     */
    private boolean fetchContentLength(final String link) {
        boolean result = false;
        try {
            final HttpURLConnection urlc = openConnection(link);
            urlc.setRequestMethod("HEAD");
            if (urlc.getResponseCode() == 200) {
                final String lengthStr = urlc.getHeaderField("Content-Length");
                contentLength = Long.parseLong(lengthStr);
                result = true;
            }

            urlc.disconnect();
        } catch (Exception e) {
            DLL.LOGGER.e("Get file content length failed: {0}, {1}", link, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void run() {
        final String link = task.artUrl;
        final String localFile = task.getImplApkPath();
        final String remoteMd5 = task.artMd5;
        long existedLength = 0;

        File file = new File(localFile);
        // An existing file whose MD5 already matches is reused with no request at all. A
        // mismatching file is kept, and its length becomes the resume offset.
        if (file.exists()) {
            if (Sign.equalMd5(localFile, remoteMd5)) {
                listener.onFinished(new AlResult<Void>(STATUS_OK, true,
                        "check downloaded apk success and apply it"));
                return;
            }

            existedLength = file.length();
        } else {
            // For a new file existedLength stays 0, so the Range below starts at byte 0.
            SdkFileIO.touchIfNeed(localFile);
        }

        final boolean fetched = fetchContentLength(link);
        DLL.LOGGER.v("+++++++++: {0}, {1}, {2}, {3}", file, existedLength, link, contentLength);
        // A zero length is treated like a failed HEAD, so nothing is downloaded.
        if (!fetched || contentLength == 0) {
            listener.onFinished(new AlResult<Void>(3, false,
                    "get header of external dll failed"));
            return;
        }

        InputStream input = null;
        FileOutputStream output = null;
        try {
            final HttpURLConnection urlc = openConnection(link);
            urlc.setReadTimeout(READ_TIMEOUT);
            urlc.setRequestMethod("GET");

            // Continue at breakpoint
            urlc.setRequestProperty("Range", "bytes=" + existedLength + "-" + contentLength);

            input = urlc.getInputStream();
            // Appends only when the server honoured the Range (206); a full 200 body overwrites.
            output = new FileOutputStream(file, urlc.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
            byte[] buffer = new byte[BUFFER_SIZE];

            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }

            AlResult<Void> result;
            // The MD5 is computed over the whole file, so an appended resume passes only if the
            // old and new bytes together match.
            if (Sign.equalMd5(localFile, remoteMd5)) {
                result = new AlResult<>(STATUS_OK, true,
                        "download and check md5 of external dll success");
            } else {
                result = new AlResult<>(3, false,
                        "check md5 of external dll failed");
            }

            listener.onFinished(result);
        } catch (Exception e) {
            // file.delete() runs while building the log arguments, so any failure in the try
            // removes the local file before the failure is reported.
            DLL.LOGGER.e("Download file failed: {0}, {1}, rm local file {2}", link, e.getMessage(),
                    file.delete());
            e.printStackTrace();
            listener.onFinished(new AlResult<Void>(3, false, e.getMessage()));
        } finally {
            SdkIO.close(input);
            SdkIO.close(output);
        }
    }
}
