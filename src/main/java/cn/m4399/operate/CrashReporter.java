/*
 * Records uncaught exceptions whose stack trace mentions the SDK package as JSON files in a crash
 * directory, and uploads stored files each time install runs. install creates the directory under
 * the configured main directory and places this handler in front of the previous default handler.
 * Outside debug builds, it also queues a task on the shared executor that sends each .crash file
 * through TraceRequest and then deletes it. The handler writes its file before passing the
 * exception to the earlier handler, so the file exists before the usual crash handling continues.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_ERROR_EVENT = "onekey_report_error";
    private static final String sdkPackagePrefix = "cn.m4399";
    /**
     * The file-name builder and the upload task's filter both use this extension, so the task
     * finds the files the handler writes.
     */
    static final String CRASH_EXT = ".crash";
    private final String crashDir;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public static void install() {
        String crashDir = AlContext.options().mainDir()
                + File.separator + "crash";
        // If the directory cannot be created, neither the handler nor the upload task is
        // installed.
        if (SdkFileIO.mkdirsIfNeed(crashDir)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                    crashDir, Thread.getDefaultUncaughtExceptionHandler()));
            if (!AlContext.isDebugBuildType()) {
                // Debug builds keep crash files but never upload them. Other builds upload off the
                // calling thread.
                AlContext.executor().submit(new CrashReportTask(crashDir));
            }
        }
    }

    private CrashReporter(String crashDir,
                          Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String trace = stackTraceToString(ex);
        // shouldReport also re-creates the directory, in case it was removed after install.
        if (shouldReport(trace)) {
            try {
                long now = System.currentTimeMillis();
                JSONObject msg = new ErrorReport()
                        .setSubject(ErrorReport.CRASH)
                        .put2("stackTrace", trace)
                        .buildPayload();
                // The file name is the current time in milliseconds, for example 12345 gives
                // crash/12345.crash. The writer does not append, so two crashes in the same
                // millisecond leave only the later one.
                Writer writer = new FileWriter(buildCrashFilePath(now), false);
                writer.write(msg.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                AlLog.e("Write trace message failed, %s", e.getMessage());
            }
        }

        // Delegation happens whether or not a file was written, so the usual crash handling is not
        // skipped.
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    // Only traces that mention the SDK's packages are recorded
    private boolean shouldReport(String trace) {
        // Calling mkdirsIfNeed has a side effect: the directory is created if it is missing, and
        // the result is false only when that fails.
        return trace.contains(sdkPackagePrefix) && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    private String buildCrashFilePath(long time) {
        return crashDir + File.separator + time + CRASH_EXT;
    }

    private String stackTraceToString(Throwable ex) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            PrintStream printer = new PrintStream(outputStream);
            ex.printStackTrace(printer);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its buffer, so toString after
                // close still returns the trace text in the default charset.
                outputStream.close();
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s", e.getMessage());
            }
        }
        return outputStream.toString();
    }

    private static class CrashReportTask implements Runnable {
        private final String dir;

        public CrashReportTask(String crashDir) {
            dir = crashDir;
        }

        private File[] listCrashFiles(String parent) {
            File file = new File(parent);
            if (!file.exists()) {
                AlLog.v("Parent of exception files not exists: %s", parent);
                // A missing directory yields an empty array rather than null.
                return new File[]{};
            }

            // listFiles can return null on an I/O error, which is why reportCrashFiles checks for
            // null.
            return file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(CRASH_EXT);
                }
            });
        }

        private void reportCrashFiles(String parent) {
            File[] crashFiles = listCrashFiles(parent);
            if (crashFiles != null && crashFiles.length > 0) {
                for (File file : crashFiles) {
                    String msg = SdkFileIO.read(file);
                    try {
                        // The file is deleted once report returns. Its result is not checked, and
                        // the delete outcome is only logged.
                        TraceRequest.report(REPORT_ERROR_EVENT, new JSONObject(msg));
                        boolean state = file.delete();
                        AlLog.v("Report crash %s, %s", file.getAbsolutePath(), state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void run() {
            reportCrashFiles(dir);
        }
    }
}
