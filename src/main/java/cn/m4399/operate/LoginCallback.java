/*
 * Single callback, onDone, which takes no arguments and returns nothing.
 */
package cn.m4399.operate;

public interface LoginCallback {

    void onDone();
}
