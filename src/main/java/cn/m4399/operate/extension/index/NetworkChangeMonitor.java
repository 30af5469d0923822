/*
 * Forwards connectivity-change broadcasts to one static listener, passing the current network type
 * only when it differs from the last type delivered. register stores the listener and registers a
 * single shared receiver on the application context. unregister removes that receiver if register
 * has run and ignores any exception from the removal.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.Device;

public class NetworkChangeMonitor {

    private static NetworkListener listener;
    private static boolean registered;
    private static String lastNetworkType;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // lastNetworkType is null until the first delivery, so the first broadcast always
                // passes; after that, repeats for the same type stop here.
                if (lastNetworkType != null && lastNetworkType.equals(Device.networkType())) {
                    return;
                }
                if (listener != null) {
                    listener.onNetworkChanged(Device.networkType());
                    // Updated only after a listener received it, so changes seen while no listener
                    // is set are not remembered.
                    lastNetworkType = Device.networkType();
                }
            }
        }
    };

    public static void register(Context context, NetworkListener listener) {
        NetworkChangeMonitor.listener = listener;

        // This action string equals ConnectivityManager.CONNECTIVITY_ACTION, the value onReceive
        // checks.
        final IntentFilter mFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.getApplicationContext().registerReceiver(receiver, mFilter);
        registered = true;
    }

    public static void unregister(Context context) {
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(String networkType);
    }
}
