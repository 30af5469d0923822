package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ffmpeg.FfmpegJni;

/**
 * One clip, run by ffmpeg on a thread of its own. The listener hears onStart, onProgress with the
 * share of the clip done (0 to 1) and onFinished, all on the main thread; onFinished carries the
 * output path on success.
 */
public class ClipTask implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FfmpegJni ffmpeg = new FfmpegJni();
    private final String[] args;
    private final long durationMs;
    private final String output;
    private final ProgressListener listener;

    ClipTask(String[] args, long durationMs, String output, ProgressListener listener) {
        this.args = args;
        this.durationMs = durationMs;
        this.output = output;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Posted before ffmpeg starts, so onStart is queued ahead of any progress.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        // Blocks this thread until ffmpeg ends, so the task must run off the main thread.
        final int code = ffmpeg.execute(args, new FfmpegJni.ProgressCallback() {
            @Override
            public void onProgress(final long timeMs) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 1500 ms done of a 3000 ms clip gives 0.5. The value is capped
                        // at 1, and it is 0 when the duration is unknown.
                        listener.onProgress(durationMs > 0 ? Math.min(1f, (float) timeMs / durationMs) : 0f);
                    }
                });
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Exit code 0 is success. Otherwise the message carries the exit code in place of
                // the output path.
                listener.onFinished(code == 0, code == 0 ? output : "ffmpeg exit code " + code);
            }
        });
    }

    /**
     * Stops the clip; the listener then hears onFinished with false.
     */
    public void cancel() {
        ffmpeg.cancel();
    }
}
