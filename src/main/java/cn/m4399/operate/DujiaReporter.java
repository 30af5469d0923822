/*
 * Sends a one-shot statistics GET request tagged with an event mark, such as one of the constants
 * declared here. Each request carries the call time in milliseconds, the SDK version, the game key
 * from the OperateCenter config, the persistent udid, and fixed project and platform values. The
 * OperateCenter config therefore has to be available whenever report is called.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.network.Request;

public class DujiaReporter {
    public static final String UPDATE_YXH_LABEL_EVENT = "dujia-update-yxh-label";
    public static final String UPDATE_YXH_WAP_URL_NULL_EVENT = "dujia-update-yxh-wap_url_null";
    public static final String UPDATE_YXH_ACTION_EVENT = "dujia-update-yxh-action";
    public static final String UPDATE_WAP_EVENT = "dujia-update-wap";
    public static final String UPDATE_INSIDE_DOWNLOAD_EVENT = "dujia-update-inside-download";
    public static final String UPDATE_INSIDE_INSTALL_EVENT = "dujia-update-inside-install";
    public static final String UPDATE_GAME_EVENT = "dujia-update-game";

    public static final String ACTIVITY_YXH_EVENT = "dujia-activity-yxh";
    public static final String ACTIVITY_WAP_EVENT = "dujia-activity-wap";

    public static final String CDKEY_YXH_EVENT = "dujia-cdkey-yxh";
    public static final String CDKEY_JH_EVENT = "dujia-cdkey-jh";

    /**
     * No callback is attached, so callers never learn whether the request went through; commit
     * only sends it.
     */
    public static void report(final String mark) {
        Request.get()
                .api("https://stat.example/c.jpg")
                .params("time", String.valueOf(System.currentTimeMillis()))
                .params("sdk_version", ProviderHub.getVersion())
                .params("project", "dujia")
                .params("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .params("mark", mark)
                .params("udid", ProviderHub.getInstance().getPersistentUdid())
                .params("platform", "android")
                .commit();
    }
}
