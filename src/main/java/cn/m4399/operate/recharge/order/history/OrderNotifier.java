/*
 * Posts a system notification telling the player whether an order's goods were delivered. deliver
 * takes the current activity from ProviderHub, asks buildNotification for a Notification and posts
 * it through NotificationManager. On Android O and later the builder first registers a
 * notification channel. The title, text and ticker come from string resources chosen by the
 * order's status. The static notifyCount gives each built notification a new number, which deliver
 * also uses as the notification id.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

class OrderNotifier {
    /**
     * Shared by every instance and bumped on each build, so within one process notifications get
     * the numbers 1, 2, 3 and so on; it is never reset.
     */
    private static int notifyCount = 0;

    static void deliver(OrderDbModel unDelivered) {
        Activity act = ProviderHub.getInstance().getActivity();
        // With no valid activity nothing is posted; only an error is logged.
        if (AlChecker.isActivityValid(act)) {
            Notification notification = new OrderNotifier().buildNotification(act, unDelivered);
            if (null != notification) {
                try {
                    NotificationManager nm = (NotificationManager) (act.getSystemService(Context.NOTIFICATION_SERVICE));
                    if (null != nm) {
                        // The id is the number set by buildNotification, so each order gets its
                        // own entry instead of replacing the previous one.
                        nm.notify(notification.number, notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            PayManager.LOG.e("Notify delivering goods failed: Activity not valid");
        }
    }

    private String getTickerText(boolean delivered) {
        return Res.getString(delivered ?
                Res.string("m4399_ope_pay_ntf_ticker_text_success") :
                Res.string("m4399_ope_pay_ntf_ticker_text_failed"),
                ProviderHub.getInstance().getConfigData().gameInfo.gameName);
    }

    Notification buildNotification(Context context, OrderDbModel unDelivered) {
        // Status 0 counts as delivered; every other status value selects the failure strings.
        boolean delivered = 0 == unDelivered.status;
        // Below Android O the compat builder is used, with the ticker, the large app icon, default
        // sound, vibration and lights, and auto-cancel on tap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context)
                    .setTicker(getTickerText(delivered))
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)))
                    .setContentTitle(getContentTitle(delivered))
                    .setContentText(getContentText(unDelivered.commodity, delivered))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++notifyCount)
                    .build();
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String packageName = context.getPackageName();
            // The channel id is the package name, so every call targets the same channel,
            // registered again with the current ticker text as its name and low importance.
            NotificationChannel channel = new NotificationChannel(packageName, getTickerText(delivered),
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            return new Notification.Builder(context, packageName)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setContentTitle(getContentTitle(delivered))
                    .setContentText(getContentText(unDelivered.commodity, delivered))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notifyCount)
                    .build();
        }
    }

    private int getAppIcon(Context context) {
        // Stays 0 when the package lookup fails.
        int iconResId = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            iconResId = appInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iconResId;
    }

    private String getContentTitle(boolean delivered) {
        return Res.getString(delivered ?
                Res.string("m4399_ope_pay_ntf_content_title_success") :
                Res.string("m4399_ope_pay_ntf_content_title_failed"));
    }

    private String getContentText(String commodity, boolean delivered) {
        return Res.getString(delivered ?
                        Res.string("m4399_ope_pay_ntf_content_success_text") :
                        Res.string("m4399_ope_pay_ntf_content_failed_text"),
                commodity.replace("+", Res.getString(Res.string("m4399_ope_pay_ntf_content_and"))));
    }
}
