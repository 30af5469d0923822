package cn.m4399.operate;

import android.app.Activity;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.provider.ProviderHub;

/**
 * The user-center panels (its pages, dialogs and fragments): they close together on one broadcast
 * and share the layout of {@link DialogLayoutHelper}.
 */
public class UserCenterDialogs {
    private static final String USER_CENTER = "userCenter";

    /**
     * Closes every open user-center panel and its side pages.
     */
    public static void sendCloseBroadcast(Activity activity) {
        // A null activity sends nothing.
        if (null != activity) {
            DialogLayoutHelper.sendCloseBroadcasts(activity);
        }
    }

    /**
     * The filter of the broadcast sent by {@link #sendCloseBroadcast(Activity)}.
     */
    public static IntentFilter createCloseFilter() {
        return DialogLayoutHelper.createCloseFilter(USER_CENTER);
    }

    /**
     * Places a panel's content in its window: at the bottom in portrait, between the side margins in
     * landscape, and over the whole window when full screen.
     */
    public static void setupLayout(Activity activity, View parent, boolean fullScreen) {
        // Full screen keeps the content's own padding untouched. A null activity or view is also
        // left alone.
        if (null == activity || null == parent || fullScreen) {
            return;
        }

        // Orientation comes from the fab controller, not the activity. Portrait pads only the top
        // and landscape only the sides, each from the window's named dimensions.
        if (ProviderHub.getInstance().getFabController().isPortrait()) {
            parent.setPadding(0, DialogLayoutHelper.getWindowDimension(activity.getWindow(), "heightPadding"), 0, 0);
        } else {
            parent.setPadding(DialogLayoutHelper.getWindowDimension(activity.getWindow(), "left"), 0,
                    DialogLayoutHelper.getWindowDimension(activity.getWindow(), "right"), 0);
        }
    }
}
