/*
 * Uploads stored crash records in the background and deletes each one the server accepts.
 * doInBackground takes the record directory as its first parameter and the upload URL as its
 * second. It lists the files ending in CrashInterceptor.crashSuffix and POSTs each file's raw
 * bytes over its own connection. A file whose upload gets a 200 response is passed to
 * publishProgress, so its deletion runs in onProgressUpdate on the UI thread; records that fail
 * stay on disk.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;

import cn.m4399.operate.support.AlContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashUploadTask extends AsyncTask<String, File, Void> {

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Builds a POST connection with 45-second connect and read timeouts; because of the cast, the
     * URL must open an HTTPS connection.
     */
    private HttpsURLConnection openConnection(String url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        // 45s
        conn.setConnectTimeout(45000);
        conn.setReadTimeout(45000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Runs once per uploaded file, after the server returned 200; a failed delete is only
        // logged, so that file is found and sent again on a later run.
        boolean isDeleted = values[0].delete();
        AlContext.supportLog.v("Delete exception record file {0} {1}",
                values[0].getAbsoluteFile(),
                isDeleted ? "success" : "failed");
    }

    @Override
    protected Void doInBackground(String... params) {
        File[] files = listExceptionFiles(params[0]);
        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // uploads nothing.
        if (files != null) {
            for (File file : files) {
                if (upload(params[1], file)) {
                    this.publishProgress(file);
                }
            }
        }
        return null;
    }

    private boolean upload(String url, File exceptionFile) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        DataInputStream din = null;
        try {
            conn = openConnection(url);
            out = conn.getOutputStream();
            din = new DataInputStream(new FileInputStream(exceptionFile));

            byte[] bufData = new byte[BUFFER_SIZE];
            int wl;
            while ((wl = din.read(bufData)) != -1) {
                out.write(bufData, 0, wl);
            }

            // Reading the response completes the request; for an error status HttpURLConnection
            // throws here, so the catch runs and the method returns false.
            conn.getInputStream();
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            AlContext.supportLog.v("Upload exception failed: {0}, {1}", url, e.getMessage());
        } finally {
            try {
                if (din != null) din.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (conn != null) conn.disconnect();
            } catch (IOException e1) {
                AlContext.supportLog.e("Close stream failed: {0}, {1}", url, e1.getMessage());
            }
        }

        // Reached only after an IOException, so the caller keeps the file.
        return false;
    }

    private File[] listExceptionFiles(String parentDir) {
        File dir = new File(parentDir);

        // A missing directory yields an empty array, so the loop in doInBackground does nothing.
        if (!dir.exists()) {
            AlContext.supportLog.v("Parent of exception files not exists: {0}", parentDir);
            return new File[0];
        }

        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(CrashInterceptor.crashSuffix);
            }
        });
    }
}
