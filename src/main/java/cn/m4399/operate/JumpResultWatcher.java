/*
 * Watches an activity after it launches a jump by registering a lifecycle callback on its
 * application. A stop event reports success to the listener and sends click event 203 with
 * jumpResult set in params; the callback unregisters itself once the watched activity resumes or
 * stops.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.component.ActivityLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

class JumpResultWatcher {

    static void watch(
            final Activity watched, final OpeResultListener listener, final JSONObject params) {
        ActivityLifecycle liveEye = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);

                // Resuming the watched activity removes the callback without reporting anything.
                if (watched == activity) {
                    // 用完即注销本生命周期回调
                    watched.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(watched);

                // 上报跳转结果
                listener.onResult(0, "success");
                try {
                    // Mutates the caller's params object, which keeps the jumpResult key
                    // afterwards.
                    params.put("jumpResult", "success");
                    ClickEventReporter.reportEventWithExtend(203, params.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 用完即注销本生命周期回调
                if (watched == activity) {
                    watched.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        watched.getApplication().registerActivityLifecycleCallbacks(liveEye);
    }
}
