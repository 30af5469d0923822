package cn.m4399.operate.support;

/**
 * Implement this interface to catch for successful and failed events. Will be
 * updated when SDKs finish their tasks.
 */
public interface AlListener<T> {
    /**
     * Called when SDKs finish their task.
     *
     * @param result Run results returned by SDK, which contains status code
     *               and corresponding operate message.
     */
    void onFinished(AlResult<T> result);
}
