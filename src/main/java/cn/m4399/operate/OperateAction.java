package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

public class OperateAction {

    /**
     * Perform the operation without Intent data.
     *
     * @param operation The operation to perform.
     */
    public static int perform(String operation) {
        return SdkEntry.perform(operation, null);
    }

    /**
     * Perform the operation through Intent.
     *
     * @param operation The operation to perform.
     * @param data Pass env data with Intent if you need.
     */
    public static int perform(String operation, Intent data) {
        return SdkEntry.perform(operation, data);
    }

    public static void startWechat(Activity activity, String extra, OpeResultListener listener) {
        SdkEntry.startWechat(activity, extra, listener);
    }

    public static void startWeibo(Activity activity, String extra, OpeResultListener listener) {
        SdkEntry.startWeibo(activity, extra, listener);
    }

    /**
     * Forwards to SdkEntry.requestActionByKey.
     */
    public static void support(String extra, OpeResultListener listener) {
        SdkEntry.requestActionByKey(extra, listener);
    }
}
