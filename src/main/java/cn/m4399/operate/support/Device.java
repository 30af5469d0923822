/*
 * Reports whether the device is online and what kind of network it uses, reading the active
 * network of the app context's connectivity service, and keeps build facts in static fields.
 * networkType sorts a connection into a fixed string. The Wi-Fi and mobile checks either ask for
 * that string again or test one a caller already holds, so a caller can classify once and test
 * several times.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Facts about the device and its current network.
 */
public class Device {
    private static final String NETWORK_NONE = "NONE";
    private static final String NETWORK_WIFI = "WIFI";
    private static final String NETWORK_2G = "2G";
    private static final String NETWORK_3G = "3G";
    private static final String NETWORK_4G = "4G";
    private static final String NETWORK_5G = "5G";
    private static final String NETWORK_OTHER = "OTHER";

    /**
     * Copied from Build once when the class loads; the fields are public and not final, so other
     * code can reassign them.
     */
    public static int SDK_INT = Build.VERSION.SDK_INT;
    public static String Model = Build.MODEL;
    public static String SystemVersion = Build.VERSION.RELEASE;

    /**
     * Gives null when there is no app context, no connectivity service or no active network; both
     * callers read null as offline.
     */
    private static NetworkInfo activeNetwork() {
        final Context context = AlContext.appContext();
        final ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean noAvailableNetwork() {
        final NetworkInfo info = activeNetwork();
        return info == null || !info.isConnected();
    }

    /**
     * One of NONE, WIFI, 2G, 3G, 4G, 5G or OTHER.
     */
    public static String networkType() {
        final NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // A connected network that is neither Wi-Fi nor mobile, for example Ethernet, is OTHER.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_OTHER;
        }
        // Mobile subtypes not listed, such as HSPA or an unknown subtype, fall to the default and
        // count as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_3G;
        }
    }

    public static boolean networkTypeIsWifi() {
        return networkTypeIsWifi(networkType());
    }

    public static boolean networkTypeIsWifi(String type) {
        return NETWORK_WIFI.equals(type);
    }

    public static boolean networkTypeIsMobile() {
        return networkTypeIsMobile(networkType());
    }

    /**
     * NONE, WIFI, OTHER and null all give false.
     */
    public static boolean networkTypeIsMobile(String type) {
        return NETWORK_2G.equals(type) || NETWORK_3G.equals(type) || NETWORK_4G.equals(type)
                || NETWORK_5G.equals(type);
    }
}
