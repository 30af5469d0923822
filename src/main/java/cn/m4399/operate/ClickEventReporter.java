package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Counts the user's clicks and views: each event id is sent, in the background, to the click
 * statistics address of the config.
 */
public class ClickEventReporter {
    private static final String DEFAULT_CLICK_URL = "https://sdk-click1.4399api.com/c.jpg";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void reportEvent(int eventId) {
        reportEventWithExtend(eventId, "");
    }

    /**
     * @param extend Details of the event, usually JSON.
     */
    public static void reportEventWithExtend(int eventId, String extend) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("event_id", String.valueOf(eventId));
        // An empty extend is left out of the request instead of being sent blank.
        if (!TextUtils.isEmpty(extend)) {
            params.put("extend", extend);
        }
        Request.get().api(clickUrl()).params(params).commit();
    }

    /**
     * An event that a web page forwards from its script thread; it is sent from the main thread.
     */
    public static void postToastEvent(final int eventId, final String extend) {
        // Posted even when already on the main thread, so the event is sent on a later turn of the
        // main loop.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                reportEventWithExtend(eventId, extend);
            }
        });
    }

    private static String clickUrl() {
        AccountInfo config = ProviderHub.getInstance().getConfigData();
        // Falls back to the default address when no config is loaded or it has no click url.
        return null == config || TextUtils.isEmpty(config.statConfig.clickUrl) ? DEFAULT_CLICK_URL : config.statConfig.clickUrl;
    }
}
