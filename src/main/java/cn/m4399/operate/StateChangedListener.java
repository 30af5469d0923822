/*
 * Callback that receives a key together with its new on or off state.
 */
package cn.m4399.operate;

public interface StateChangedListener {
    void onChanged(String key, boolean isOn);
}
