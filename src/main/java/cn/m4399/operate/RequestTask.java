package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;

/**
 * Runs a fetch once started: in the foreground through ResultTask, which retries network errors
 * and failures with dialogs, or in the background with no UI and the result passed on as it is.
 */
public abstract class RequestTask {

    public static <T> RequestTask foreground(Activity activity, Fetchable<T> fetchable, AlListener<T> listener) {
        // The ResultTask is built when foreground() is called. start() only runs its load, once
        // per call.
        final ResultTask<T> task = new ResultTask<>(activity, fetchable, listener);
        return new RequestTask() {
            @Override
            public void start() {
                task.load();
            }
        };
    }

    public static <T> RequestTask background(Activity activity, final Fetchable<T> fetchable, final AlListener<T> listener) {
        return new RequestTask() {
            @Override
            public void start() {
                // Each start fetches again, and the listener gets the result with no retry or
                // dialog.
                fetchable.fetch(listener);
            }
        };
    }

    public abstract void start();
}
