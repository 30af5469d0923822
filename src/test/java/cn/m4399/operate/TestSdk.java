package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.Backend;

/**
 * The shared test fixture: the stand-in back end, an activity, waiting for the SDK's asynchronous work, the SDK
 * initialised through OperateCenter.init, and a user logged in.
 */
public final class TestSdk {
    /**
     * The game key every config uses and crash reports carry.
     */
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
            // Tests wait on this count, and check it is exactly one where init must finish once.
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
        if (queue() != null) {
            // The predicate matches every request, so nothing from an earlier test is handled
            // later.
            queue().cancelAll(request -> true);
        }
        Backend backend = Backend.start();
        // The one back end per JVM is kept, but its routes' state is forgotten.
        backend.reset();
        set(AlContext.class, "appContext", null);
        set(AlContext.class, "currentOptions", null);
        set(SdkInitializer.class, "contextReady", false);
        // Cleared with the context, so the next init is not taken as done already.
        SdkInitializer.state = 0;
        set(ProviderHub.getInstance(), "userManager", "user", null);
        set(ProviderHub.getInstance(), "initController", "config", null);
        // The dialogs an earlier test left open (a user centre, a coupon popup) hear no later login, and the ball's
        // controller is a new one, as in a new start of the game.
        Field users = ProviderHub.class.getDeclaredField("userManager");
        // java.util.Observable keeps its observers in this private vector; there is no public way
        // to list them.
        Field observers = Observable.class.getDeclaredField("obs");
        users.setAccessible(true);
        observers.setAccessible(true);
        Observable user = (Observable) users.get(ProviderHub.getInstance());
        // toArray copies the observers, so deleting while looping leaves the loop's array
        // untouched.
        for (Object observer : ((Vector<?>) observers.get(user)).toArray()) {
            if (observer instanceof Dialog || observer instanceof FabController) {
                user.deleteObserver((Observer) observer);
            }
        }
        set(ProviderHub.getInstance(), "fabController", new FabController(user));
        // java.util.logging creates the SDK's logcat handler through the system class loader, outside Robolectric's
        // sandbox, where android.util.Log is native: the SDK's own log config file (JUL.Options' misc file) turns
        // that handler off.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "operate/log");
        log.mkdirs();
        // Written for each test: each test gets a fresh application and so a fresh files folder.
        Files.write(new File(log, "logging.json").toPath(), "{\"console_handler\":{\"level\":\"off\"}}".getBytes());
        return backend;
    }

    /**
     * The game's activity, declared as its launcher (init's check of the integration reads it).
     */
    public static Activity activity() throws Exception {
        // setup() drives the activity through create, start and resume.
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
        // At most 3000 rounds of 10 ms sleep: about 30 seconds plus the time spent idling.
        for (int i = 0; i < 3000; i++) {
            // The SDK's answers are posted to the main looper, which runs only when the test
            // thread idles it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Runs the main looper's posted work until no request of the SDK is on its way: every answer has been handled,
     * and so have the requests it led to (the notices, ads and popups that follow a login). The requests an earlier
     * test left, cancelled by {@link #backend()}, don't count.
     */
    @SuppressWarnings("unchecked")
    public static void settle() throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        await(() -> {
            // Before the SDK has made its queue there is nothing on its way, and the wait ends at
            // once.
            Set<Request<?>> requests = queue() == null ? Collections.emptySet() : (Set<Request<?>>) current.get(queue());
            // Volley changes this set under its own lock on it, so it is read under the same lock.
            synchronized (requests) {
                // Requests an earlier test cancelled stay in the set until Volley finishes them,
                // so cancelled ones are not waited for.
                return requests.stream().allMatch(Request::isCanceled);
            }
        });
    }

    private static RequestQueue queue() throws Exception {
        // A static field, read with no owner.
        Field queue = NetworkContext.class.getDeclaredField("queue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(null);
    }

    public static OperateConfig config(Activity activity) {
        return new OperateConfig.Builder(activity).setGameKey(GAME_KEY).build();
    }

    /**
     * Inits the SDK as a game does and waits for the init listener's result and for what the login's answer led to.
     */
    public static InitResult init(Activity activity) throws Exception {
        final InitResult result = new InitResult();
        OperateCenter.getInstance().setConfig(config(activity));
        OperateCenter.getInstance().init(activity, result);
        await(() -> result.calls > 0);
        // Waits past the listener too, for the requests the login's answer led to.
        settle();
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
     * valid, the observers are told, and what the login's answer led to has ended.
     */
    public static UserModel login(Activity activity, String uid) throws Exception {
        keep(activity, uid);
        final AtomicReference<AlResult<UserModel>> result = new AtomicReference<>();
        ProviderHub.getInstance().fetchUser(activity, result::set);
        await(() -> result.get() != null);
        settle();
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
        // The per-JVM back end, started already; its sign-in makes a session that back end knows.
        user.parse(Backend.start().signIn(uid));
        return user;
    }

    private static void set(Object owner, String field, Object value) throws Exception {
        // A Class owner means a static field, set with no instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /**
     * Sets field inner of the object held in owner's field.
     */
    private static void set(Object owner, String field, String inner, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        set(f.get(owner), inner, value);
    }
}
