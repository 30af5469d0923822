/*
 * Launches activities and shows short toasts through AlContext's shared state, returning false
 * instead of throwing when a launch fails. Launches from an activity use the start animations from
 * AlContext.options(); launches without an activity go through the application context.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class ActivityExt {
    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            // The animation ids come from the options given to AlContext.init, or are 0 when a
            // default Options is returned before init.
            final AlContext.Options options = AlContext.options();
            if (null != options) {
                activity.overridePendingTransition(
                        options.startInAnim, options.startOutAnim);
            }

            return true;
        } catch (Exception e) {
            // Any failure, for example an intent no activity can handle, is printed and reported
            // as false.
            e.printStackTrace();
        }

        return false;
    }

    public static void toast(CharSequence text) {
        // Null or empty text shows nothing, and nothing shows before an application context has
        // been set.
        if (AlContext.appContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void toast(int text) {
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static boolean start(Intent intent) {
        try {
            // Needed because the application context has no task of its own to start the activity
            // into.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AlContext.appContext().startActivity(intent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
