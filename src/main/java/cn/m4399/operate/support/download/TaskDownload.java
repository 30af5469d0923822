/*
 * Downloads one URL to a local file on a background thread, resuming a partial file when the
 * server honours byte ranges. doInBackground takes the source URL, the target path and an optional
 * expected MD5. probeRemote first follows redirects with HEAD requests to fix downloadUrl and
 * contentLength, and the GET then uses both. Progress goes through publishProgress to the
 * AlProgress listener, and the AlResult reaches its onFinished in onPostExecute. downloadUrl,
 * contentLength and visitedUrls are filled during a run, so one instance serves one download.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Result codes: SUCCESS_ALREADY when a complete, matching file is already on disk, SUCCESS
     * after a finished download, FAILED for probe, IO or checksum errors.
     */
    public static final int SUCCESS_ALREADY = -1;
    public static final int SUCCESS = 0;
    public static final int FAILED = 3;

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    private String downloadUrl;
    private long contentLength = 0;
    /**
     * URLs already probed; stops probeRemote on a redirect loop such as A to B to A.
     */
    private final Set<String> visitedUrls = new HashSet<>();

    /**
     * Extra request headers, may be null; they are applied only to the GET, not to the HEAD
     * probes.
     */
    private final Map<String, String> headers;
    private final AlProgress<Void> progressListener;

    public TaskDownload(AlProgress<Void> progressListener) {
        this(progressListener, null);
    }

    public TaskDownload(AlProgress<Void> progressListener, Map<String, String> headers) {
        this.progressListener = progressListener;
        this.headers = headers;
    }

    /**
     * Follows 301/302 by recursion (a relative Location is resolved against the URL that gave it)
     * until a 200 HEAD gives the final URL and Content-Length; a URL visited twice ends the probe.
     */
    private boolean probeRemote(String url) {
        boolean result = false;
        // add returns false for a repeated URL, which ends the redirect chain with failure.
        if (!visitedUrls.add(url)) {
            return false;
        }
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                downloadUrl = url;
                // A missing or non-numeric Content-Length makes parseLong throw, so the catch
                // leaves result false.
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                result = true;
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = conn.getHeaderField("Location");
                downloadUrl = TextUtils.isEmpty(location) ? location
                        : new URL(new URL(url), location).toString();
                result = !TextUtils.isEmpty(downloadUrl) && probeRemote(downloadUrl);
            }

            conn.disconnect();
        } catch (Exception e) {
            AlContext.supportLog.e("Get file content length failed: {0}, {1}",
                    url,
                    e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(AlResult<Void> aLong) {
        if (progressListener != null) {
            progressListener.onFinished(aLong);
        } else {
            AlContext.supportLog.v("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Logs only in debug builds, and only when the byte count is a multiple of 100, to limit
        // log volume.
        if (AlContext.supportLog.debuggable() && values[0] % 100 == 0) {
            AlContext.supportLog.v("Downloading: {0}, {1}", values[0], values[1]);
        }

        if (progressListener != null) {
            // doInBackground publishes 0 once before reading, so a zero count means the transfer
            // is starting rather than making progress.
            if (values[0] == 0) progressListener.onStart();
            else
                progressListener.onProgress(values[0], values[1]);
        }
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // 1. Check resumed downloading.
        File file = new File(params[1]);
        // Existing bytes count as a partial download to resume; with 4000 of 10000 bytes on disk,
        // the Range request starts at 4000.
        long downloadedLength = file.exists() ? file.length() : 0;

        // 2. Fetch real download url.
        boolean hasContentSize = probeRemote(params[0]);

        AlContext.supportLog.v("+++++++++: {0}, {1}, {2}, {3}",
                file,
                downloadedLength,
                downloadUrl,
                contentLength);

        // 3. Fetch content length from response header.
        if (!hasContentSize || contentLength == 0L) {
            // Without a known length there is nothing to compare the local file against, so no GET
            // is attempted.
            return new AlResult<>(FAILED,
                    false,
                    Res.string("m4399_download_error_head"));
        }

        // A local file longer than the remote one cannot be a prefix of it, so it is removed and
        // the download starts from zero.
        if (downloadedLength > contentLength) {
            if (!file.delete()) {
                return new AlResult<>(FAILED,
                        false,
                        Res.string("m4399_download_error_io"));
            }
            downloadedLength = 0;
        }

        // 4. Skip if it has been downloaded completely.
        if (contentLength == downloadedLength) {
            // With only two parameters there is no expected MD5, so a matching length alone counts
            // as complete.
            if (params.length != 3 || Sign.equalMd5(params[1], params[2])) {
                return new AlResult<>(SUCCESS_ALREADY,
                        true,
                        Res.string("m4399_download_success_already"));
            }
            // The complete file does not match its checksum, download it again.
            if (!file.delete()) {
                return new AlResult<>(FAILED,
                        false,
                        Res.string("m4399_download_error_md5"));
            }
            downloadedLength = 0;
        }

        HttpURLConnection conn;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = openConnection(downloadUrl);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            if (headers != null) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    conn.setRequestProperty(item.getKey(), item.getValue());
                }
            }
            // Asks only for the bytes after those already on disk.
            conn.setRequestProperty("Range", "bytes=" + downloadedLength + "-" + contentLength);

            in = conn.getInputStream();
            // Resetting the count keeps the progress values and the append flag below consistent
            // with a full-body response.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                downloadedLength = 0;
            }
            // Appends only when the server honoured the Range (206), so a resumed download continues
            // after the bytes already on disk; a full 200 body overwrites the file.
            out = new FileOutputStream(file, downloadedLength > 0);

            byte[] bufData = new byte[BUFFER_SIZE];
            int wl;
            // Publish progress.
            publishProgress(0L, contentLength);
            while ((wl = in.read(bufData)) != -1) {
                out.write(bufData, 0, wl);
                downloadedLength += wl;
                // Each buffer read publishes the running total against contentLength, so a resumed
                // download reports progress from its starting offset.
                publishProgress(downloadedLength, contentLength);
            }

            if (AlContext.supportLog.debuggable()) {
                AlContext.supportLog.v("+++++++++: md5sum: {0}", Sign.md5(file));
            }

            // With an expected MD5 the finished file is checked. On a mismatch the stream is
            // closed before the delete and set to null so that finally does not close it again.
            if (params.length == 3) {
                if (Sign.equalMd5(params[1], params[2])) {
                    return new AlResult<>(SUCCESS,
                            true,
                            Res.string("m4399_download_toast_success"));
                } else {
                    out.close();
                    out = null;
                    if (!file.delete()) {
                        AlContext.supportLog.e("Delete file failed: {0}", file);
                    }
                    return new AlResult<>(FAILED,
                            false,
                            Res.string("m4399_download_error_md5"));
                }
            }
            return new AlResult<>(SUCCESS,
                    true,
                    Res.string("m4399_download_toast_success"));
        } catch (Exception e) {
            e.printStackTrace();
            AlContext.supportLog.e("Download file failed: {0}, {1}",
                    downloadUrl,
                    e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}",
                        downloadUrl,
                        e.getMessage());
            }
        }
        // Reached only when an exception was caught above.
        return new AlResult<>(FAILED, false, Res.string("m4399_download_error_io"));
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        URL target = new URL(url);

        HttpURLConnection conn;
        if (target.getProtocol().equalsIgnoreCase("HTTPS")) {
            HttpsURLConnection sConn = (HttpsURLConnection) target.openConnection();
            // The verifier passes each HTTPS host check to the platform default hostname verifier.
            sConn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
            conn = sConn;
        } else {
            conn = (HttpURLConnection) target.openConnection();
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks for an unencoded body, so the bytes read line up with
        // Content-Length and the Range offsets.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are followed manually in probeRemote.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
