package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
            calls++; new Throwable("INIT " + success).printStackTrace(System.out);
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
     * state (the context, the init state, the user), so that each test starts as a fresh app.
     */
    public static Backend backend() throws Exception {
        Backend backend = Backend.start();
        backend.reset();
        set(AlContext.class, "appContext", null);
        set(AlContext.class, "currentOptions", null);
        set(SdkInitializer.class, "contextReady", false);
        SdkInitializer.state = 0;
        set(ProviderHub.getInstance(), "userManager", "user", null);
        return backend;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper's posted work and sleeps until the condition holds; fails after 10 seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static OperateConfig config(Activity activity) {
        return new OperateConfig.Builder(activity).setGameKey(GAME_KEY).setCheckEnable(false).build();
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
     * Keeps a user as an earlier start would have (provider.UserSession), then inits the SDK: init logs the kept
     * user in again through the back end, which accepts the uid and state it issued.
     */
    public static InitResult initWithUser(Activity activity, String uid) throws Exception {
        ProviderHub.getInstance().saveUser(user(uid));
        return init(activity);
    }

    /**
     * A user as the back end's login gives it.
     */
    public static UserModel user(String uid) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = "state-" + uid;
        user.name = "name" + uid;
        user.nick = "nick" + uid;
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
