/*
 * Initialises OperateCenter with a config and a completion listener, then records the package name
 * through PadHelper.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.pad.PadHelper;

public class M4399GameBoxClient {

    public static void init(Activity activity, OperateConfig config,
                            final OpeInitedListener listener) {
        // Checked before setConfig, so a null listener throws without changing OperateCenter's
        // state.
        if (listener == null) {
            throw new IllegalArgumentException("OpeInitedListener must not be null");
        }
        // 初始化
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().init(activity, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User account) {
                listener.onInitFinished();
            }
        });

        PadHelper.initPackageName(activity);
    }

}
