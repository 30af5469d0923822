package cn.m4399.operate;

/**
 * The progress and result of a {@link ProgressTask}, told on the main thread.
 */
public interface TaskCallback<T> {
    void onStart();

    /**
     * @param progress From 0 to 1.
     */
    void onProgress(float progress);

    void onSuccess(T result);

    /**
     * The error of a task that did not finish.
     */
    void onFailure(Throwable error);
}
