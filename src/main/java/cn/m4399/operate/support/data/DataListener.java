/*
 * Callback receiving a status code, message and typed value when a fetch ends.
 */
package cn.m4399.operate.support.data;

public interface DataListener<T> {
    void onFinished(int statusCode, String message, T value);
}
