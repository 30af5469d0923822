/*
 * Host services the implementation calls back into; DLL sets its implementation on DLLImplApk
 * after a successful load.
 */
package cn.m4399.operate.dll;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * SDK provider supplied to DLL project
 */
public interface DLLProvider {

    void useIntent(Activity activity, JSONObject intent);

    String clickStatisticsUrl();

    DLLUser user();

    HashMap<String, String> devBody();

    void destroyAntiController();
}
