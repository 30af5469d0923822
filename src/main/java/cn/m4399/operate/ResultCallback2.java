package cn.m4399.operate;

/**
 * A callback interface used to provide RESULT of task.
 */
public interface ResultCallback2 {
    /**
     * deliver the result status.
     *
     * @param code The status code of task.
     * @param message The error or info message.
     */
    void onResult(long code, String message);
}
