package cn.m4399.operate.support;

/**
 * Extend this class to catch for successful or failed events. Will be
 * updated while SDKs' tasks running.
 */
public class AlProgress<R> {

    /**
     * Empty defaults; override only the callbacks that are needed.
     */
    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    /**
     * Called when SDKs finish their task.
     *
     * @param result Run results returned by SDK, which contains status code
     *               and corresponding operate msg.
     */
    public void onFinished(AlResult<R> result) {
    }
}
