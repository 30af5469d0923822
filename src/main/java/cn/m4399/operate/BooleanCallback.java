/*
 * Callback interface that receives a single boolean whenever the watched value changes.
 */
package cn.m4399.operate;

public interface BooleanCallback {
    void onChanged(boolean value);
}
