/*
 * Ties one activity's lifecycle and the layout of its content view to a single WatcherCallback.
 * The constructor finds the android.R.id.content view and listens for its layout changes. attach
 * stores the callback and registers for lifecycle events from the whole application, and the
 * handlers pass on only what concerns the watched activity. When the watched activity stops, it is
 * reported hidden and wasStopped is set; the next resume of a different activity clears the flag
 * and reports it visible again. When the watched activity is destroyed, that is reported and
 * detach runs, which nulls the callback and unregisters both listeners.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.NotchAdapter;

/**
 * Watches the lifecycle and the content view layout of one activity and reports them to a callback.
 */
class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    /**
     * Null before attach and after detach; every handler returns early while it is null.
     */
    private WatcherCallback callback;
    /**
     * Guards attach and detach so each one's registration steps run only once per attached period.
     */
    private boolean attached;

    // Set when the watched activity stops, cleared when another activity resumes afterwards.
    private boolean wasStopped;

    ActivityLayoutWatcher(Activity activity) {
        this.activity = activity;
        contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    /**
     * Returns at once if already attached, so a second callback passed while attached is ignored
     * until detach.
     */
    void attach(WatcherCallback callback) {
        if (attached) {
            return;
        }
        // attach the listener and activity callback
        this.callback = callback;
        attached = true;
        contentView.addOnLayoutChangeListener(this);
        // Lifecycle callbacks arrive for every activity in the application, so the handlers below
        // compare against the watched activity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (null == callback) {
            return;
        }
        // Only for the watched activity.
        if (activity != this.activity) {
            return;
        }
        callback.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Reacts only to the resume of some other activity after the watched one stopped; the
        // watched activity resuming itself leaves wasStopped set.
        if (!wasStopped) {
            return;
        }
        if (null == callback) {
            return;
        }
        if (activity == this.activity) {
            return;
        }
        // Another activity resumed after the watched one was stopped.
        wasStopped = false;
        callback.onVisibilityChanged(true, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (null == callback) {
            return;
        }
        if (activity != this.activity) {
            return;
        }
        // Reports invisible first, then sets the flag that the resume handler checks, and only
        // then calls onHidden.
        callback.onVisibilityChanged(false, true);
        wasStopped = true;
        callback.onHidden(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (null == callback) {
            return;
        }
        if (activity == this.activity) {
            // onDestroyed runs before detach because detach nulls the callback; after that, events
            // from any activity are ignored.
            callback.onDestroyed(activity);
            detach();
        }
    }

    /**
     * Reports the size of the content view when its layout changes.
     */
    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (null == callback || activity.isFinishing()) {
            return;
        }
        // With no notch the size is the bounds' width and height; otherwise the raw right and
        // bottom coordinates are passed. Example: bounds 0,80,1080,1920 give 1080x1840 without a
        // notch but 1080x1920 with one.
        if (NotchAdapter.getNotchHeight() == 0) {
            // Without a notch, report the size taken from the bounds.
            callback.onSizeChanged(r - l, b - t);
        } else {
            callback.onSizeChanged(r, b);
        }
    }

    /**
     * Returns at once when not attached, so repeated calls, or a call after onActivityDestroyed
     * has already detached, do nothing more.
     */
    void detach() {
        if (!attached) {
            return;
        }
        attached = false;
        callback = null;
        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    interface LayoutChangeCallback {
        void onSizeChanged(int width, int height);
    }

    /**
     * Every onVisibilityChanged call made by this class passes true for fromLifecycle.
     */
    interface WatcherCallback extends LayoutChangeCallback {
        void onStarted(Activity current);

        void onHidden(Activity current);

        void onVisibilityChanged(boolean visible, boolean fromLifecycle);

        void onDestroyed(Activity current);
    }
}
