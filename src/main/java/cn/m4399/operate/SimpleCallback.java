/*
 * Callback with a single no-argument completion method.
 */
package cn.m4399.operate;

public interface SimpleCallback {
    void onComplete();
}
