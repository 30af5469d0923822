package cn.m4399.operate;

/**
 * Callback receiving a boolean outcome.
 */
public interface BooleanCallback2 {
    /**
     * Called when you finished an action.
     */
    void onResult(boolean success);
}
