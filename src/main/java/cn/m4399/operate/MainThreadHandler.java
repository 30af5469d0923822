/*
 * Posts and cancels delayed Runnables on one static Handler bound to the main looper, so they run
 * on the UI thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable r, long delay) {
        mainHandler.postDelayed(r, delay);
    }

    public static void cancel(Runnable r) {
        mainHandler.removeCallbacks(r);
    }
}
