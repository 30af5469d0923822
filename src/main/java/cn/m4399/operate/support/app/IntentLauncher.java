/*
 * Starts activities either from an activity or from the application context. Activity starts can
 * apply transition animations, which are held in static fields that transition sets for the whole
 * process. Starts from an activity catch any exception, print it and return false instead of
 * throwing.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.AlContext;

public class IntentLauncher {
    /**
     * -1 marks an animation as not set.
     */
    static int enterAnim = -1;
    static int exitAnim = -1;
    static int popEnterAnim = -1;
    static int popExitAnim = -1;

    static boolean startWithAnim(Activity activity, Intent params, int enterAnim, int exitAnim) {
        try {
            activity.startActivity(params);
            // overridePendingTransition must follow startActivity to apply to that transition.
            activity.overridePendingTransition(enterAnim, exitAnim);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean start(Activity activity, Intent params) {
        // Animations are used only after transition has set both of the values checked here;
        // otherwise the start is plain.
        if (enterAnim != -1 && popExitAnim != -1) {
            return startWithAnim(activity, params, enterAnim, exitAnim);
        } else {
            try {
                activity.startActivity(params);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sets the transition animations.
     *
     * @param enter     entering animation
     * @param exit      exiting animation
     * @param stackPop  popping animation
     * @param stackPush pushing animation
     */
    public static void transition(int enter, int exit, int stackPop, int stackPush) {
        enterAnim = enter;
        exitAnim = exit;
        popEnterAnim = stackPop;
        popExitAnim = stackPush;
    }

    public static void start(Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
    }
}
