/*
 * Callbacks reporting a task's start, fractional progress and completion result.
 */
package cn.m4399.operate;

public interface ProgressListener {
    void onStart();

    void onFinished(boolean success, String msg);

    void onProgress(float progress);
}
