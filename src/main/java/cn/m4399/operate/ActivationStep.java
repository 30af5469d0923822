package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

/**
 * A step that must pass before the game goes on; it reports OK or BAD to its callback.
 */
public interface ActivationStep {
    /**
     * Starts the step; its OK or BAD arrives through the callback set.
     */
    void start();

    void cancel();

    void setCallback(AlListener<Void> callback);
}
