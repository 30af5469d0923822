/*
 * Applies the given config to the OperateCenter singleton and starts its initialisation, then
 * calls the listener when that finishes, whatever the ok flag or user; getVersion forwards to
 * OperateCenter.
 */
package cn.m4399.operate;

import android.app.Activity;

public class AdGame {
    public static String getVersion() {
        return OperateCenter.getVersion();
    }

    public static void init(Activity activity, OperateConfig config,
                            final OpeInitedListener listener) {
        // 初始化
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                listener.onInitFinished();
            }
        });
    }
}
