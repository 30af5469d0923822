/*
 * Reads the forwarding phone list from the config data and either opens the dialer with it or
 * returns it as display text.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

public class HelpPhoneDialer {

    public static void dial(Activity controller) {
        String url = String.format("tel:%s", fetchForwardingTel());
        ActivityExt.start(controller, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    // 中间以逗号隔开
    private static String fetchForwardingTel() {
        // Stays empty when the config, its customer service or its forwarding entry is missing, so
        // dial then opens a bare tel: URI.
        String result = "";
        AccountInfo info = ProviderHub.getInstance().getConfigData();
        if (info != null) {
            if (info.customerService != null && info.customerService.forwarding != null) {
                result = info.customerService.forwarding.tel;
            }
        }
        return result;
    }

    public static String getForwardingTelText() {
        String separator = Res.getString(Res.string("m4399_ope_pay_help_tel_forwarding"));
        // Each comma becomes the localized separator, e.g. "a,b" turns into a, the separator, b.
        return fetchForwardingTel().replace(",", separator);
    }
}
