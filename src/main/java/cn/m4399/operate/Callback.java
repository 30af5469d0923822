package cn.m4399.operate;

/**
 * Completion callback.
 */
public interface Callback {

    /**
     * Invoke when the task is finished.
     *
     * @param success The task is successful if {@code true}.
     * @param error Error message.
     */
    void onComplete(boolean success, String error);
}
