package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * The other apps the SDK hands over to (the game box, WeChat, Weibo), installed on the device for a test, and what
 * the SDK started.
 */
final class BoxApps {
    static final String GAME_BOX = "com.m4399.gamecenter";
    static final String ROUTER = "com.m4399.gamecenter.action.ROUTER";

    private BoxApps() {
    }

    /**
     * Installs the app at the version given, with one screen that takes each of the actions.
     */
    static void install(String pkg, String version, String... actions) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        for (String action : actions) {
            addScreen(pkg, pkg + ".Main", action, Intent.CATEGORY_DEFAULT);
        }
    }

    /**
     * A screen of the package that takes the action in the category.
     */
    static void addScreen(String pkg, String name, String action, String category) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName screen = new ComponentName(pkg, name);
        pm.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(screen, filter);
    }

    static void installGameBox(String version) throws Exception {
        install(GAME_BOX, version, ROUTER, "com.m4399.gamecenter.action.GAME_DETAILS",
                "com.m4399.gamecenter.action.FORUMS_DETAILS");
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * What an OpeResultListener was told.
     */
    static class Result implements OpeResultListener {
        Integer code;
        String message;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
