/*
 * Stand-in for the JNI entry of the ffmpeg native library, which FfmpegSoLoader downloads and loads
 * at run time and which is not part of this project. It hands the same command line on to the
 * machine's ffmpeg program.
 */
package cn.m4399.operate.ffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegJni {
    private volatile boolean cancelled;
    private Process process;

    public interface ProgressCallback {
        /**
         * @param timeMs how far into the output ffmpeg has got, in milliseconds
         */
        void onProgress(long timeMs);
    }

    /**
     * Runs one ffmpeg command (its arguments, without the program name) and waits for it.
     *
     * @return the exit code of ffmpeg, 0 on success
     */
    public int execute(String[] args, ProgressCallback callback) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-nostats",
                "-loglevel", "error", "-progress", "pipe:1"));
        cmd.addAll(Arrays.asList(args));
        try {
            synchronized (this) {
                if (cancelled) {
                    return -1;
                }
                process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                // out_time_ms is given in microseconds.
                if (line.startsWith("out_time_ms=") && callback != null) {
                    try {
                        callback.onProgress(Long.parseLong(line.substring(12)) / 1000);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            int code = process.waitFor();
            return cancelled ? -1 : code;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops the command that execute runs; execute then returns a non-zero code.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }
}
