/*
 * Asks the check fragment to refresh on every broadcast it receives, and offers a static helper
 * that opens the system's wireless settings.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the check screen when the network or the installed packages change.
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    static void openNetworkSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent and its action are not read, so every broadcast leads to the same full
        // refresh.
        fragment.refreshStatus();
    }
}
