/*
 * Sends html fragment launches to a full-screen customer-service page when the entry url carries
 * the sdk_54kf flag. startCustomerService builds that flagged url from a JSON settings object and
 * then calls CustomerServiceCreator.start. start parses the url's query, rewrites the fragment
 * arguments (entry url, navigation, title) and launches either this fragment or the creator's own
 * fragment class. Both methods share static state: isCustomerVip is written by
 * startCustomerService and read by start, and orientation is reset on every start.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fragment that show 54kefu
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /**
     * Static and shared by all instances. It holds the orientation value of the last
     * customer-service launch, or "" after any other launch, and it becomes null when the flagged
     * url has no orientation parameter.
     */
    public static String orientation;
    public static final String SDK_54KF_FLAG = "sdk_54kf";
    /**
     * Written only when startCustomerService receives a settings object; otherwise it keeps its
     * previous value, which start uses to pick the reported event id.
     */
    private static boolean isCustomerVip = false;

    private static final String entryUrlKey = "HtmlFragment.KEY_ENTRY_URL";
    private static final String navigationKey = "HtmlFragment.KEY_NAVIGATION";

    private static final String alternateLinkKey = "alternate_link";

    public static CustomerServiceCreator newCreator() {
        return new CustomerServiceCreator();
    }

    public static class CustomerServiceCreator extends HtmlFragment.Creator {

        private Map<String, String> parseUrl(String url) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url.split("\\?" + SDK_54KF_FLAG)[0]);
            Uri uri = Uri.parse(url);
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                params.put(name, uri.getQueryParameter(name));
            }
            return params;
        }

        @Override
        public void start(Activity activity, Class<? extends AbsActivity> actClz) {
            boolean isCustomerService = false;
            String showUrl = args.getString(entryUrlKey);
            orientation = "";
            // Only urls carrying the sdk_54kf flag are rewritten; other urls launch fragmentClass
            // unchanged.
            if (!TextUtils.isEmpty(showUrl) && showUrl.contains(SDK_54KF_FLAG)) {
                Map<String, String> params = parseUrl(showUrl);
                // 安卓6.0以下版本且有备用链接时打开备用链接，否则进入54kefu
                if (Device.SDK_INT < 23 && !TextUtils.isEmpty(params.get(alternateLinkKey))) {
                    args.putString(entryUrlKey, params.get(alternateLinkKey));
                } else {
                    isCustomerService = true;
                    args.putString(entryUrlKey, params.get("url"));
                    // Navigation is stored only if it is an optional minus sign followed by
                    // digits, so non-numeric text never reaches parseInt.
                    if (!TextUtils.isEmpty(params.get("navigation")) && params.get("navigation")
                            .matches("-?\\d+")) {
                        args.putInt(navigationKey, Integer.parseInt(params.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(params.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", params.get("title"));
                    }
                    orientation = params.get("orientation");
                }
            }
            // The event id depends on which path was taken and, on the customer-service path, on
            // the static VIP flag.
            ClickEventReporter.reportEvent(
                    isCustomerService ? (isCustomerVip ? 61 : 100)
                            : 98);
            AbsActivity.Launcher(activity, actClz)
                    .fragment(isCustomerService ? HtmlFullScreenFragment54.class : fragmentClass)
                    .args(args)
                    .start();
        }
    }

    public void startCustomerService(Activity activity, String url, JSONObject orientationObj) {
        int navigation = 0;
        // These defaults hold only when orientationObj is null. With an object, optString turns a
        // missing title into "" and optInt turns a missing navigation into 0.
        String title = Res.getString(Res.string("m4399_ope_index_customer_service_web_title"));
        if (orientationObj != null) {
            title = orientationObj.optString("title");
            navigation = orientationObj.optInt("navigation");
            url = url + "?" + SDK_54KF_FLAG + "&orientation=" + orientationObj.optString("orientation")
                    + "&alternate_link=" + orientationObj.optString("alternate_link");

            isCustomerVip = orientationObj.optBoolean("customer_vip");
        }
        // Without orientationObj the url carries no flag, so start launches the creator's fragment
        // class with the url unchanged.
        newCreator().clazz(HtmlFullScreenFragment.class)
                .title(title)
                .navigation(navigation)
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
