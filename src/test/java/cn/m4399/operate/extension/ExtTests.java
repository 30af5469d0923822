package cn.m4399.operate.extension;

import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import stubs.backend.Backend;

/**
 * What the tests of the ball, the user centre and its pages share: the SDK started with the ball switched on and a
 * user logged in, and ways to reach what the SDK shows.
 */
public final class ExtTests {
    /**
     * The user centre address that start() serves. Tests compare page entry URLs against it.
     */
    public static final String ENTRY = "https://m.4399api.com/uc/index.html";
    public static final String UID = "3001";
    public static final String SERVICE = "https://m.4399api.com/openapiv2/kefu.html";

    private ExtTests() {
    }

    /**
     * The game's activity of the test that {@link #start()} began.
     */
    public static Activity activity;

    /**
     * The back end with the ball and customer service switched on in the game's config, its user centre at
     * {@link #ENTRY} and its customer service at {@link #SERVICE}, a new ball controller as in a new start of the
     * game, then the SDK initialised in a new {@link #activity} with user {@link #UID} logged in.
     */
    public static Backend start() throws Exception {
        // A new back end for each test. The config must be in its state before init reads it.
        Backend backend = TestSdk.backend();
        backend.state.put("init.config", json("assist", json("enabled", true, "entry_url", ENTRY),
                "service", json("available", true, "url", SERVICE)));
        activity = TestSdk.activity();
        // Logs in UID, which the ball needs before it can show.
        TestSdk.initWithUser(activity, UID);
        return backend;
    }

    /**
     * The user centre, opened by a tap on the ball.
     */
    public static UserCenterDialog userCenter() {
        OperateCenter.getInstance().showBall(activity);
        // Stands in for a tap on the ball without sending any touch events.
        ProviderHub.getInstance().getFabController().onFabAction();
        return (UserCenterDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The bridge that a user centre's page calls.
     */
    public static UserCenterJsInterface bridge(UserCenterDialog center) {
        return (UserCenterJsInterface) shadowOf(web(center)).getJavascriptInterface("opeNativeApi");
    }

    /**
     * The latest dialog, once what is due in the next 10 ms has run.
     */
    public static Dialog latest() {
        // Runs 10 ms of main looper time first, so dialogs posted with a short delay are already
        // shown.
        idle(10);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The last window of this type that the SDK put over the game.
     */
    public static <T extends View> T window(Class<T> type) {
        // Keeps the last match, so with several windows of this type the one latest in the window
        // manager's list is returned. Returns null when there is none.
        T found = null;
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (type.isInstance(view)) {
                found = type.cast(view);
            }
        }
        return found;
    }

    public static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. Coordinates are relative to
        // the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static int count(Backend backend, String path) {
        int n = 0;
        for (Backend.Call call : backend.calls) {
            // Counts exact path matches only.
            n += call.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * The page of a dialog of the SDK and its web view.
     */
    public static AlWebView page(Dialog dialog) {
        return dialog.findViewById(Res.id("m4399_webview_parent"));
    }

    public static WebView web(Dialog dialog) {
        return dialog.findViewById(Res.id("m4399_native_webview"));
    }
}
