package cn.m4399.operate.addiction.anti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.Res;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/**
 * What the anti-addiction tests share: ID numbers, the requests the back end received, what is on screen.
 */
final class AntiTests {
    static final String ADULT_ID = "110105199003071239";
    static final String MINOR_ID = "110105201506011238";
    static final String HEARTBEAT = "/online/heartbeat";

    private AntiTests() {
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

    /** The dialog on top, if it is showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return null != dialog && dialog.isShowing() ? dialog : null;
    }

    static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        TestSdk.await(() -> type.isInstance(dialog()));
        return type.cast(dialog());
    }

    /** The text of the banner on top, if one is showing. */
    static String banner() throws Exception {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (null == window || !window.isShowing()) {
            return null;
        }
        View content = window.getContentView().findViewById(Res.id("m4399_ope_id_atv_content"));
        return null == content ? null : text(content);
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
