/*
 * Pauses and resumes one web view whenever a tracked activity pauses or resumes. `register` and
 * `unregister` attach the binder to the application, and `track` and `untrack` choose which
 * activities count. All other lifecycle events are ignored.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pauses and resumes a WebView together with the tracked activities.
 */
public class WebViewLifecycleBinder implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> activities;

    public WebViewLifecycleBinder(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // Weak keys let a tracked activity be garbage collected even if `untrack` is never called.
        activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Activities that are not tracked leave the web view untouched.
        if (activities.contains(activity)) {
            webView.onPause();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activities.contains(activity)) {
            webView.onResume();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void track(Activity activity) {
        activities.add(activity);
    }

    public void untrack(Activity activity) {
        activities.remove(activity);
    }
}
