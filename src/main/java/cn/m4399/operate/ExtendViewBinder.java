/*
 * Attaches click listeners from link items to the views with matching ids inside a container;
 * bindExtendViews first finds that container in an activity by a named resource id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;

public class ExtendViewBinder {
    public static void bindExtendViews(Activity activity, AuthUiConfig.LinkItem[] linkItems) {
        ViewGroup container = (ViewGroup) activity.findViewById(Res.id("ct_account_extend_view_container"));
        bindViews(container, linkItems);
    }

    public static boolean bindViews(ViewGroup container, AuthUiConfig.LinkItem[] linkItems) {
        // The method returns false for a null container, null items or an empty array. Otherwise
        // it returns true, even when no view matched.
        if (container == null || linkItems == null || linkItems.length <= 0) {
            return false;
        }
        for (AuthUiConfig.LinkItem item : linkItems) {
            View v = container.findViewById(item.labelRes);
            // An item is skipped without notice when its view is not found or it has no listener.
            if (v != null && item.listener != null) {
                v.setFocusable(true);
                v.setClickable(true);
                v.setOnClickListener(item.listener);
            }
        }
        return true;
    }
}
