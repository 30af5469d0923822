package cn.m4399.operate.api;

import android.app.Activity;

/**
 * 提供给外部的操作接口集。
 */
public interface IOperate {
    /**
     * 该接口用于处理在游戏中点击退出时的场景。
     *
     * @param activity    执行 Activity
     * @param onQuitGameListener 回调是否应退出游戏
     */
    void shouldQuitGame(Activity activity, OnQuitGameListener onQuitGameListener);

    /**
     * 退出游戏判断结果回调
     */
    interface OnQuitGameListener {
        /**
         * @param needQuitGame true 表示应退出游戏，false 表示不应退出游戏。
         */
        void onQuitGame(boolean needQuitGame);
    }
}
