package cn.m4399.operate;

/**
 * Receives the finished result along with its callback and config.
 */
public interface ResultCallback3 {

    /**
     * Invoked when the task is finished.
     */
    void onResult(Request2 result, DataCallback callback, ConfigCache config);
}
