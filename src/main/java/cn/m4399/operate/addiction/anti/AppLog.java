package cn.m4399.operate.addiction.anti;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs the anti-addiction tasks on the main thread: once at once, or again and again at a period
 * until cancelled.
 */
class AppLog {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Runs the task every periodMs, the first time periodMs from now.
     */
    void schedule(final Runnable task, final int periodMs) {
        // Each queued run carries the task as its token, which is how cancel(task) finds it.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // The next run is queued first, so a task that cancels itself stops it.
                handler.postAtTime(this, task, SystemClock.uptimeMillis() + periodMs);
                task.run();
            }
        }, task, SystemClock.uptimeMillis() + periodMs);
    }

    void cancel(Runnable task) {
        // This removes a task given to post(); the next line removes the periodic runs tokened by
        // it.
        handler.removeCallbacks(task);
        handler.removeCallbacksAndMessages(task);
    }

    void cancelAll() {
        // A null token clears every run queued on this handler, periodic or not.
        handler.removeCallbacksAndMessages(null);
    }
}
