package cn.m4399.operate;

/**
 * Told once the SDK's init has ended.
 */
public interface OpeInitedListener {
    /**
     * Called when init ends.
     */
    void onInitFinished();
}
