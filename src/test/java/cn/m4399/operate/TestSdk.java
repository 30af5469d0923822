package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.Backend;

/**
 * The shared test fixture: the stand-in back end, an activity, waiting for the SDK's asynchronous work, the SDK
 * initialised through OperateCenter.init, and a user logged in.
 */
public final class TestSdk {
    public static final String GAME_KEY = "120001";

    private TestSdk() {
    }

    /**
     * What the init listener was told.
     */
    public static class InitResult implements OperateCenter.OnInitGlobalListener {
        public int calls;
        public boolean success;
        public User user;

        @Override
        public void onInitFinished(boolean success, User user) {
            calls++;
            this.success = success;
            this.user = user;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean success, User user) {
        }

        @Override
        public void onUserAccountLogout(boolean fromUserCenter) {
        }
    }

    /**
     * Starts the back end (once per JVM), forgets what earlier tests left there and in the SDK's process-wide
     * state (the context, the init state and config, the user), so that each test starts as a fresh app.
     */
    public static Backend backend() throws Exception {
        // Answers still on their way to an earlier test are dropped: they reach no later one.
        Field queue = NetworkContext.class.getDeclaredField("queue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).cancelAll(request -> true);
        }
        Backend backend = Backend.start();
        backend.reset();
        set(AlContext.class, "appContext", null);
        set(AlContext.class, "currentOptions", null);
        set(SdkInitializer.class, "contextReady", false);
        SdkInitializer.state = 0;
        set(ProviderHub.getInstance(), "userManager", "user", null);
        set(ProviderHub.getInstance(), "initController", "config", null);
        // java.util.logging creates the SDK's logcat handler through the system class loader, outside Robolectric's
        // sandbox, where android.util.Log is native: the SDK's own log config file (JUL.Options' misc file) turns
        // that handler off.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "operate/log");
        log.mkdirs();
        Files.write(new File(log, "logging.json").toPath(), "{\"console_handler\":{\"level\":\"off\"}}".getBytes());
        return backend;
    }

    /**
     * The game's activity, declared as its launcher (init's check of the integration reads it).
     */
    public static Activity activity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName name = new ComponentName(activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, launcher);
        return activity;
    }

    /**
     * Runs the main looper's posted work and sleeps until the condition holds; fails after 30 seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static OperateConfig config(Activity activity) {
        return new OperateConfig.Builder(activity).setGameKey(GAME_KEY).build();
    }

    /**
     * Inits the SDK as a game does and waits for the init listener's result.
     */
    public static InitResult init(Activity activity) throws Exception {
        final InitResult result = new InitResult();
        OperateCenter.getInstance().setConfig(config(activity));
        OperateCenter.getInstance().init(activity, result);
        await(() -> result.calls > 0);
        return result;
    }

    /**
     * Keeps a user signed in by the back end as an earlier start would have (provider.UserSession's preference),
     * then inits the SDK: init logs the kept user in again through the back end, and the observers are told.
     */
    public static InitResult initWithUser(Activity activity, String uid) throws Exception {
        keep(activity, uid);
        return init(activity);
    }

    /**
     * After init, logs a user signed in by the back end in as init does (ProviderHub.fetchUser): the hub's user is
     * valid and the observers are told.
     */
    public static UserModel login(Activity activity, String uid) throws Exception {
        keep(activity, uid);
        final AtomicReference<AlResult<UserModel>> result = new AtomicReference<>();
        ProviderHub.getInstance().fetchUser(activity, result::set);
        await(() -> result.get() != null);
        return result.get().data();
    }

    private static void keep(Activity activity, String uid) throws Exception {
        new AlContext.Options(activity.getApplicationContext());
        set(ProviderHub.getInstance(), "userManager", "user", null);
        SdkPreference.set("key_user_model", user(uid).toJson());
    }

    /**
     * A user signed in by the back end, as its login answer gives it.
     */
    public static UserModel user(String uid) throws Exception {
        UserModel user = new UserModel();
        user.parse(Backend.start().signIn(uid));
        return user;
    }

    private static void set(Object owner, String field, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    private static void set(Object owner, String field, String inner, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        set(f.get(owner), inner, value);
    }
}
