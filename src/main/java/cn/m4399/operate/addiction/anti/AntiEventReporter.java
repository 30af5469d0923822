/*
 * Sends one anti-addiction event report by adding a fixed event id and a pop type chosen by
 * whether the app is in the foreground to the provider hub's parameter map, then committing a
 * request to the report endpoint with that map.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

class AntiEventReporter {

    private static final String REPORT_URL = "https://sdk-click1.4399api.com/c.jpg";

    static void reportAntiEvent() {
        final Map maps = ProviderHub.getInstance().getParams();
        maps.put("event_id", String.valueOf(253));
        maps.put("pop_type", Res.getString(App.isForegroundCheck() ?
                Res.string("m4399_ope_anti_report_foreground") : Res.string("m4399_ope_anti_report_background")));
        Request.get().api(REPORT_URL).params(maps).commit();
    }
}
