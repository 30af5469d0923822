package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * The other apps the SDK hands over to (the game box, WeChat, Weibo), installed on the device for a test, what the
 * SDK started, and a user kept from an earlier start.
 */
final class BoxApps {
    /**
     * The game box package and its router action, which installGameBox gives a screen.
     */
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
        // The package is known even without screens. The actions add them.
        pm.installPackage(info);
        for (String action : actions) {
            // All actions share one screen, pkg.Main. CATEGORY_DEFAULT lets them resolve for an
            // implicit startActivity.
            addScreen(pkg, pkg + ".Main", action, Intent.CATEGORY_DEFAULT);
        }
    }

    /**
     * The game's activity, declared as its launcher like TestSdk.activity's, for a test that drives its life.
     */
    static ActivityController<Activity> game() throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // Lets the game's launcher intent resolve to this activity.
        addScreen(game.get().getPackageName(), Activity.class.getName(), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        return game;
    }

    /**
     * A screen of the package that takes the action in the category.
     */
    static void addScreen(String pkg, String name, String action, String category) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName screen = new ComponentName(pkg, name);
        // Added once. Later calls for the same screen only add filters.
        pm.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(screen, filter);
    }

    static void installGameBox(String version) throws Exception {
        install(GAME_BOX, version, ROUTER, "com.m4399.gamecenter.action.GAME_DETAILS",
                "com.m4399.gamecenter.action.FORUMS_DETAILS");
    }

    /**
     * Keeps the user as an earlier start would have, for an init that the test does not wait out (as
     * TestSdk.initWithUser keeps it).
     */
    static void keepUser(Activity activity, UserModel user) {
        // The options are set up before the user is written, as an earlier start would have done.
        new AlContext.Options(activity.getApplicationContext());
        SdkPreference.set("key_user_model", user.toJson());
    }

    static Intent started(Activity activity) {
        // Each call takes the next started activity off the queue. It gives null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idleFor(long millis) {
        // Runs the main-looper tasks due within the time, advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * What an OpeResultListener was told.
     */
    static class Result implements OpeResultListener {
        /**
         * Null until the listener is told, which is what tests wait on.
         */
        Integer code;
        String message;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
