package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Support progress call back for tasks
 *
 */
public abstract class ProgressTask<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Execute task on the calling thread, delivering callbacks on the main thread.
     *
     * @param callback task report call back
     */
    final void execute(final TaskCallback<T> callback) {
        // execute runs doInBackground on the calling thread, so it must not be called on the main
        // thread. All callbacks are posted to the main looper in order: start and 0, any reported
        // progress, then 1 and success.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onProgress(0);
            }
        });

        try {
            // Progress values are passed on unchanged, so keeping them in [0, 1] is up to the
            // subclass.
            final T result = doInBackground(new ProgressCallback() {
                @Override
                public void onProgress(final float progress) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            });

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(1f);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable error) {
            // A failure posts only onFailure, with no final progress of 1.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error);
                }
            });
        }
    }

    public void executeWith(TaskRunner runner, TaskCallback<T> listener) {
        runner.submit(this, listener);
    }

    /**
     * Defined how to execute this task
     *
     * @param callback execute callback
     * @return success result
     */
    protected abstract T doInBackground(final ProgressCallback callback);

    /**
     * A callback interface used to provide notification of task's progress status.
     *
     */
    protected interface ProgressCallback {
        /**
         * deliver task's progress status.
         *
         * @param progress task's progress, {@code [0, 1]}
         */
        void onProgress(float progress);
    }
}
