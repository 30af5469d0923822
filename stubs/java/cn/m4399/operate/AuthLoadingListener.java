package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's loading callback of its auth page (see
 * ConfigProvider).
 */
public interface AuthLoadingListener {
    void onLoadingStart(Context context, JSONObject data);

    void onLoadingFinish(Context context, JSONObject data);
}
