package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.m4399.operate.support.AlContext;

/**
 * The channel that the game's package was built for, given in its manifest as the meta-data
 * "m4399_channel"; empty when there is none.
 */
class ChannelProvider {
    private static final String CHANNEL_KEY = "m4399_channel";
    private String channel = "";

    void init() {
        Context context = AlContext.appContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (null != metaData && metaData.get(CHANNEL_KEY) != null) {
                // Android reads a numeric manifest value as a number, so a value written as 100
                // comes back as an Integer and is turned into "100".
                channel = String.valueOf(metaData.get(CHANNEL_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The channel stays as it was, empty on a first init.
            ProviderHub.logger.w("No package info for the channel");
        }
    }

    String channel() {
        return channel;
    }
}
