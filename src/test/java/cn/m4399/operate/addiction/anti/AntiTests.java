package cn.m4399.operate.addiction.anti;

import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import cn.m4399.operate.CheckThrottle;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.Backend;

/**
 * What the anti-addiction tests share: ID numbers, the requests the back end received, what is on screen.
 */
public final class AntiTests {
    static final String ADULT_ID = "110105199003071239";
    static final String MINOR_ID = "110105201506011238";
    static final String HEARTBEAT = "/online/heartbeat";

    private AntiTests() {
    }

    /**
     * The game's activity, on top of its task as on a device (the floating button looks there). The config gives no
     * server time: the tests let minutes pass on the main looper's clock alone, which the check of the device clock
     * against the server's would take for a changed clock and freeze the counting.
     */
    static Activity activity(Backend backend) throws Exception {
        backend.state.put("init.config", json("time", json("server_time", 0)));
        Activity activity = TestSdk.activity();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        return activity;
    }

    /**
     * Inits the SDK with a kept user as TestSdk.initWithUser does, without waiting for the init listener: a user who
     * has to authenticate first is told the result only once that is done. The account was real-named at sign-up or
     * not (the login's validateState).
     */
    static TestSdk.InitResult startWithUser(Backend backend, Activity activity, String uid, boolean realNamed)
            throws Exception {
        UserModel user = TestSdk.user(uid);
        backend.user(user.state).put("validateState", realNamed ? 1 : 0);
        new AlContext.Options(activity.getApplicationContext());
        SdkPreference.set("key_user_model", user.toJson());
        TestSdk.InitResult result = new TestSdk.InitResult();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        OperateCenter.getInstance().init(activity, result);
        return result;
    }

    /** The request throttle as a fresh start of the app has it (an earlier test may have left it counting down). */
    public static void freshThrottle() throws Exception {
        for (String name : new String[]{"retryTimer", "retryCountdown", "retryCount", "checked", "requesting"}) {
            Field field = CheckThrottle.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? false : null);
        }
    }

    static List<Backend.Call> calls(Backend backend, String path) {
        List<Backend.Call> found = new ArrayList<>();
        for (Backend.Call call : backend.calls) {
            if (call.path.equals(path)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Waits for the back end to have received the given number of heartbeats and for the last answer to be handled. */
    static void awaitHeartbeats(Backend backend, int count) throws Exception {
        TestSdk.await(() -> calls(backend, HEARTBEAT).size() >= count);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (calls(backend, HEARTBEAT).size() != count) {
            throw new AssertionError(calls(backend, HEARTBEAT).size() + " heartbeats, expected " + count);
        }
    }

    /** Lets time pass (at most 100 seconds) until the timer has sent the given number of heartbeats. */
    static void passUntilHeartbeats(Backend backend, int count) throws Exception {
        for (int i = 0; i < 20 && calls(backend, HEARTBEAT).size() < count; i++) {
            pass(5);
            Thread.sleep(50);
        }
        awaitHeartbeats(backend, count);
    }

    /** The dialog on top, if it is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return null != dialog && dialog.isShowing() ? dialog : null;
    }

    static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        TestSdk.await(() -> type.isInstance(dialog()));
        return type.cast(dialog());
    }

    /** The text of the anti-addiction banner on top (a popup window), if one is showing. */
    static String banner() throws Exception {
        String text = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View content = root.findViewById(Res.id("m4399_ope_id_atv_content"));
            if (root.getClass().getName().contains("PopupDecorView") && null != content && root.isShown()) {
                text = text(content);
            }
        }
        return text;
    }

    /** What an AlignTextView shows. */
    static String text(View view) throws Exception {
        Field text = AlignTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(view);
    }

    static String text(Dialog dialog, String id) throws Exception {
        return text(dialog.findViewById(Res.id(id)));
    }

    /** Lets the given seconds pass on the main looper's clock, one second at a time. */
    static void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
