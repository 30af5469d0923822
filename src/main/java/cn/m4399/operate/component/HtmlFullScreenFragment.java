/*
 * Adds full-screen handling to HtmlFragment. When isFullScreen() is true, notch support is set up
 * on the host activity once the view exists, and it is applied again each time the orientation
 * changes. makeActivityTranslucent is a separate helper that runs only on API 26. It clears the
 * window backgrounds, then calls Activity's hidden getActivityOptions and convertToTranslucent
 * through reflection to make the host activity translucent. Any failure there is only printed.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

/**
 * The Fragment which can be full-screen.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    protected void makeActivityTranslucent(Activity activity) {
        // Every other API level returns here with no changes, so the reflective conversion below
        // runs only on API 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        // Convert the activity to translucent through hidden Activity methods.
        try {
            // Both the window background and the decor view background are cleared, so nothing
            // opaque is drawn behind the content once the activity is translucent.
            activity.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow()
                    .getDecorView()
                    .setBackground(null);

            Method getActivityOptions =
                    Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            // The activity's current options are read here so they can be passed back into
            // convertToTranslucent.
            Object activityOptions = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentListenerClz = null;
            // Matches nested classes by simple name. If several match, the last one wins; if none
            // match, the parameter type stays null.
            for (Class claz : classes) {
                if (claz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentListenerClz = claz;
                }
            }
            Method convertToTranslucent =
                    Activity.class.getDeclaredMethod("convertToTranslucent",
                            translucentListenerClz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, activityOptions);
        } catch (Throwable throwable) {
            // A reflection failure, such as a missing method, is only printed and the activity is
            // left as it was.
            throwable.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A subclass that returns false from isFullScreen() skips notch setup here and in
        // setOrientation.
        if (isFullScreen()) {
            NotchAdapter.supportActivity(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);

        if (isFullScreen()) {
            // Applies the notch adjustments again after the base class has switched orientation.
            NotchAdapter.applyActivity(getActivity());
        }
    }

    /**
     * Subclasses override this method to mark that the fragment uses the full-screen design.
     *
     * @return true, use full-screen design pattern. Defaults to true.
     */
    protected boolean isFullScreen() {
        return true;
    }
}
