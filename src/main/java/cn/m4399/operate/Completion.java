/*
 * Declares a single callback, onComplete, that takes no arguments and returns nothing.
 */
package cn.m4399.operate;

public interface Completion {
    void onComplete();
}
