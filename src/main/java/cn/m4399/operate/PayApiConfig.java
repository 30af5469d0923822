/*
 * Holds the pay API URL in a static field. load replaces it with the "pay_api_env" setting,
 * falling back to the default, and logs the URL chosen.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.persist.PublicSetting;

public class PayApiConfig {
    private static final String DEFAULT_PAY_API = "https://pay.sdk-vendor.example/sdk_pay_notify.php";
    public static String payApi = DEFAULT_PAY_API;

    public static void load() {
        payApi = PublicSetting.get("pay_api_env", DEFAULT_PAY_API);
        PayManager.LOG.v("Use pay api: {0}", payApi);
    }
}
