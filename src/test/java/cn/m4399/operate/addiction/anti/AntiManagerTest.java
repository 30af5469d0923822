package cn.m4399.operate.addiction.anti;

import static cn.m4399.operate.addiction.anti.AntiTests.HEARTBEAT;
import static cn.m4399.operate.addiction.anti.AntiTests.MINOR_ID;
import static cn.m4399.operate.addiction.anti.AntiTests.ADULT_ID;
import static cn.m4399.operate.addiction.anti.AntiTests.awaitHeartbeats;
import static cn.m4399.operate.addiction.anti.AntiTests.banner;
import static cn.m4399.operate.addiction.anti.AntiTests.calls;
import static cn.m4399.operate.addiction.anti.AntiTests.dialog;
import static cn.m4399.operate.addiction.anti.AntiTests.pass;
import static cn.m4399.operate.addiction.anti.AntiTests.passUntilHeartbeats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import stubs.backend.AntiRoutes;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AntiManagerTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = AntiTests.activity(backend);
        AntiTests.freshThrottle();
    }

    @After
    public void tearDown() throws Exception {
        // The retry of a failed heartbeat leaves the throttle counting down; later tests start as a fresh app.
        AntiTests.freshThrottle();
    }

    @Test
    public void aMinorLoggedInIsCountedDownToTheLimitDialogWhileTheTimerSendsHeartbeats() throws Exception {
        AntiRoutes.identify(backend, "2001", "张小明", MINOR_ID);
        AntiRoutes.play(backend, "2001", AntiRoutes.MINOR_DAILY_SECONDS - 70);
        TestSdk.initWithUser(activity, "2001");

        // The login's heartbeat: 69 seconds are left, shown in a bubble and counted down.
        TestSdk.await(() -> null != banner() && banner().contains("还可游戏2分钟"));
        assertEquals("2001", backend.last(HEARTBEAT).param("uid"));
        assertEquals("1", backend.last(HEARTBEAT).param("duration"));

        pass(10);
        assertTrue(banner().contains("还剩1分钟"));
        assertNull(dialog());

        pass(60);
        AgaDialog limit = AntiTests.awaitDialog(AgaDialog.class);
        assertEquals("今日游戏时间已用完", limit.title);
        assertTrue(ProviderHub.getInstance().getAntiCheck().isWatching());

        // The watchdog adds 5 seconds a round and sends the heartbeat once the interval (75 s) is reached.
        assertEquals(1, calls(backend, HEARTBEAT).size());
        pass(6);
        awaitHeartbeats(backend, 2);
        assertEquals("76", backend.last(HEARTBEAT).param("duration"));
        assertEquals(calls(backend, HEARTBEAT).get(0).param("token"), "");
    }

    @Test
    public void eachHeartbeatCodeDoesWhatTheCodeMapsItTo() throws Exception {
        AntiRoutes.identify(backend, "2002", "李大明", ADULT_ID);
        final Deque<JSONObject> answers = new ArrayDeque<>();
        backend.on(HEARTBEAT, call -> answers.isEmpty()
                ? json("code", 200, "message", "success", "result", json("token", "tk"))
                : answers.poll());
        TestSdk.initWithUser(activity, "2002");
        awaitHeartbeats(backend, 1);

        // 200 keeps the token for the next heartbeat, sent after the interval.
        passUntilHeartbeats(backend, 2);
        assertEquals("tk", backend.last(HEARTBEAT).param("token"));

        // 202 counts down to its offline popup; 100 that follows cancels the countdown, so no popup shows.
        answers.add(json("code", 202, "message", "minor", "result", json("token", "tk", "time_remaining", 100,
                "offline", json("type", 1, "id", "o", "title", "时间到了"),
                "countdown", new JSONArray().put(json("type", 2, "moment", 10, "content", "还剩10秒")))));
        answers.add(json("code", 100, "message", "adult now", "result", json("token", "tk")));
        passUntilHeartbeats(backend, 3);
        passUntilHeartbeats(backend, 4);
        pass(40);
        assertNull(dialog());

        // 402 drops the token: the next heartbeat goes without it, and the seconds counted on the device since the
        // token was lost are reported after it.
        answers.add(json("code", 402, "message", "token expired", "result", json()));
        passUntilHeartbeats(backend, 5);
        passUntilHeartbeats(backend, 7);
        assertEquals("", calls(backend, HEARTBEAT).get(5).param("token"));
        assertEquals("75", backend.last(HEARTBEAT).param("duration"));

        // 203 shows the popups it carries and restarts the count of the interval.
        answers.add(json("code", 203, "message", "bound", "result", json("token", "tk",
                "pop_config", new JSONArray().put(json("type", 2, "id", "n", "content", "已绑定监护人")))));
        passUntilHeartbeats(backend, 8);
        TestSdk.await(() -> "已绑定监护人".equals(banner()));

        // 202 with a blocking popup shows it at once and pauses the counting: it starts again from -1, so the next
        // round (at 4) sends a heartbeat, without the token (and so followed by the report of the seconds counted).
        answers.add(json("code", 202, "message", "limit", "result", json("pop_config", new JSONArray().put(
                json("type", 1, "id", "b", "title", "请休息一下", "blocking", 1)))));
        passUntilHeartbeats(backend, 9);
        assertEquals("请休息一下", AntiTests.awaitDialog(AgaDialog.class).title);
        dialog().dismiss();
        passUntilHeartbeats(backend, 11);
        assertEquals("4", calls(backend, HEARTBEAT).get(9).param("duration"));
        assertEquals("", calls(backend, HEARTBEAT).get(9).param("token"));

        // 401 warns that the parameters are wrong and stops the timer: no heartbeat follows.
        answers.add(json("code", 401, "message", "bad params", "result", json()));
        passUntilHeartbeats(backend, 12);
        ConfirmDialog warning = AntiTests.awaitDialog(ConfirmDialog.class);
        pass(150);
        assertEquals(12, calls(backend, HEARTBEAT).size());
        warning.dismiss();
    }

    @Test
    public void aHeartbeatThatFailsItsSignatureCheckPromptsByTheRulesAndRetries() throws Exception {
        backend.on("/openapiv2/func-switch.html", call -> json("code", 200, "message", "success", "result", json(
                "heartbeat", json("interval", 75, "ptid", "pt", "sign_required", true, "secret", "s3cret"),
                "anti_rules", json("enabled", true, "max_attempts", 1, "title", "网络异常", "content", "防沉迷校验失败",
                        "rules", new JSONArray().put(json("label", "重试", "action", "retry"))
                                .put(json("label", "关闭", "action", "exit_popup"))))));
        AntiRoutes.identify(backend, "2003", "张小明", MINOR_ID);
        AntiTests.startWithUser(backend, activity, "2003", true);

        // The back end does not sign its answers: the login's heartbeat counts as failed and, the user not being an
        // adult, the rules' prompt shows.
        ConfirmDialog prompt = AntiTests.awaitDialog(ConfirmDialog.class);
        assertEquals("网络异常", ((TextView) prompt.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
        prompt.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        awaitHeartbeats(backend, 2);
        assertEquals(1, calls(backend, "/openapiv2/check.html").size());
    }

    @Test
    public void thePopupsOfAHeartbeatShowTheirViewsAndTheirButtonsAct() throws Exception {
        AntiRoutes.identify(backend, "2004", "李大明", ADULT_ID);
        backend.on(HEARTBEAT, call -> json("code", 201, "message", "visitor", "result", json("token", "tk",
                "pop_config", new JSONArray()
                        .put(json("type", 5, "content", "正在确认身份", "last", 3, "popup_id", "visitor"))
                        .put(json("type", 6, "title", "人脸识别提醒", "content", "请尽快完成人脸识别",
                                "footer", json("name", "知道了"))),
                "other_popups", json("visitor", json("type", 1, "title", "游客模式", "content", "游客不能进入游戏",
                        "buttons", new JSONArray().put(json("name", "退出游戏", "func", "exit_game"))
                                .put(json("name", "切换账号", "func", "switch_account")))))));
        TestSdk.initWithUser(activity, "2004");

        // The tip shows for its 3 seconds beside the face verification bubble, then hands on to the popup it names.
        AntiProgressDialog tip = AntiTests.awaitDialog(AntiProgressDialog.class);
        View bubble = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            bubble = null == bubble ? root.findViewById(Res.id("m4399_ope_id_fv_title")) : bubble;
        }
        assertEquals("人脸识别提醒", ((TextView) bubble).getText().toString());
        pass(4);
        AntiWarnDialog visitor = AntiTests.awaitDialog(AntiWarnDialog.class);
        assertEquals("游客模式", AntiTests.text(visitor, "m4399_ope_id_atv_title"));
        assertFalse(tip.isShowing());

        // Its exit button (the first, on the positive side) ends the game's session: the dialog closes and the
        // timer stops.
        visitor.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        pass(100);
        assertFalse(visitor.isShowing());
        assertEquals(1, calls(backend, HEARTBEAT).size());
    }

    @Test
    public void buttonsThatChainToAnotherPopupShowIt() throws Exception {
        AntiRoutes.identify(backend, "2005", "李大明", ADULT_ID);
        final Deque<JSONObject> answers = new ArrayDeque<>();
        backend.on(HEARTBEAT, call -> answers.isEmpty()
                ? json("code", 200, "message", "success", "result", json("token", "tk"))
                : answers.poll());
        TestSdk.initWithUser(activity, "2005");
        awaitHeartbeats(backend, 1);

        // A bubble's button brings up the bubble it names.
        answers.add(json("code", 203, "message", "bound", "result", json("token", "tk",
                "pop_config", new JSONArray().put(json("type", 2, "id", "n1", "content", "第一条", "buttons",
                        new JSONArray().put(json("name", "下一条", "func", "new_popups", "popup_id", "n2")))),
                "other_popups", json("n2", json("type", 2, "id", "n2", "content", "第二条")))));
        passUntilHeartbeats(backend, 2);
        TestSdk.await(() -> "第一条".equals(banner()));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> next = new ArrayList<>();
            root.findViewsWithText(next, "下一条", View.FIND_VIEWS_WITH_TEXT);
            if (root.isShown() && !next.isEmpty()) {
                next.get(0).performClick();
            }
        }
        assertEquals("第二条", banner());

        // So does a dialog's close button, while the timer's heartbeats keep the check on.
        answers.add(json("code", 203, "message", "bound", "result", json("token", "tk",
                "pop_config", new JSONArray().put(json("type", 3, "id", "p1", "title", "第一页",
                        "close_button", json("func", "new_popups", "popup_id", "p2", "url", "close"))),
                "other_popups", json("p2", json("type", 3, "id", "p2", "title", "第二页")))));
        passUntilHeartbeats(backend, 3);
        AuthDialog first = AntiTests.awaitDialog(AuthDialog.class);
        assertEquals("第一页", AntiTests.text(first, "m4399_ope_id_atv_title"));
        first.findViewById(Res.id("m4399_ope_id_iv_close")).performClick();
        assertEquals("第二页", AntiTests.text(AntiTests.awaitDialog(AuthDialog.class), "m4399_ope_id_atv_title"));
    }
}
