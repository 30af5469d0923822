/*
 * Covers the real-name dialog that the heartbeat shows to a user whose login reports no real-name
 * record. `loginUnnamed` starts the SDK with such a user and keeps the init result; the SDK
 * reports that result only after authentication. `commit` fills the dialog and sends it. The tests
 * cover four cases: an accepted adult, an ID the server refuses, a minor confirmed before sending,
 * and a foreigner who goes through a web page.
 */
package cn.m4399.operate.addiction.anti;

import static cn.m4399.operate.addiction.anti.AntiTests.ADULT_ID;
import static cn.m4399.operate.addiction.anti.AntiTests.HEARTBEAT;
import static cn.m4399.operate.addiction.anti.AntiTests.MINOR_ID;
import static cn.m4399.operate.addiction.anti.AntiTests.awaitDialog;
import static cn.m4399.operate.addiction.anti.AntiTests.awaitHeartbeats;
import static cn.m4399.operate.addiction.anti.AntiTests.calls;
import static cn.m4399.operate.addiction.anti.AntiTests.dialog;
import static cn.m4399.operate.addiction.anti.AntiTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubs.backend.AntiRoutes;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RealNameAuthTest {
    /**
     * Path of the request that carries the typed name and ID number.
     */
    private static final String REALNAME = "/openapiv2/oauth-realname.html";
    private Backend backend;
    private Activity activity;
    /**
     * Filled by `loginUnnamed`; the tests read it after the authentication to see whether init has
     * reported.
     */
    private TestSdk.InitResult init;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = AntiTests.activity(backend);
    }

    /** Logs in a user without a real-name record: the heartbeat asks for it with the real-name dialog. */
    private AuthDialog loginUnnamed(String uid) throws Exception {
        // `false` makes the login's validateState 0, so the first heartbeat asks for a real name.
        init = AntiTests.startWithUser(backend, activity, uid, false);
        AuthDialog auth = awaitDialog(AuthDialog.class);
        assertEquals("根据国家规定，游戏用户需要实名认证", text(auth, "m4399_ope_id_atv_title"));
        return auth;
    }

    /**
     * Fills the name and ID fields and presses commit; the outcome shows in later requests, toasts
     * or dialogs.
     */
    private static void commit(AuthDialog auth, String name, String idCard) {
        ((EditText) auth.findViewById(Res.id("m4399_ope_id_edt_name"))).setText(name);
        ((EditText) auth.findViewById(Res.id("m4399_ope_id_edt_identify"))).setText(idCard);
        auth.findViewById(Res.id("m4399_ope_id_tv_commit")).performClick();
    }

    @Test
    public void aValidAdultIdIsAcceptedAndTheHeartbeatLetsThePlayerIn() throws Exception {
        AuthDialog auth = loginUnnamed("3001");

        commit(auth, "王小二", ADULT_ID);
        TestSdk.await(() -> "实名认证成功".equals(ShadowToast.getTextOfLatestToast()));
        Backend.Call sent = backend.last(REALNAME);
        // The request names its user only through the state token, which the stub back end maps
        // back to uid 3001.
        assertEquals("3001", backend.user(sent.param("state")).optString("uid"));
        // The number is not sent as its plain digits.
        assertTrue(!sent.param("id_serial").contains(ADULT_ID));

        // The heartbeat after it finds an adult and lets the dialog go.
        awaitHeartbeats(backend, 2);
        // One more second lets the heartbeat's answer be handled before no dialog is expected.
        AntiTests.pass(1);
        assertNull(dialog());
        assertEquals(1, ProviderHub.getInstance().getUserModel().idcardState);
        // Init, which waited for the authentication, ends with the user.
        assertEquals(1, init.calls);
        // Exactly one init call, a success, for the user who just authenticated.
        assertTrue(init.success);
        assertEquals("3001", init.user.getUid());
    }

    @Test
    public void anInvalidIdIsRefusedByTheServerAndTheDialogShowsWhy() throws Exception {
        AuthDialog auth = loginUnnamed("3002");

        // Replacing the 18th character gives an ID that the server refuses.
        commit(auth, "王小二", ADULT_ID.substring(0, 17) + "0");
        TestSdk.await(() -> null != backend.last(REALNAME));
        // The warning row shows only once the refusal has been handled, so its visibility is
        // awaited.
        TestSdk.await(() -> View.VISIBLE == auth.findViewById(Res.id("m4399_ope_id_ll_warn_tip")).getVisibility());
        assertEquals("身份证号码有误，请重新输入", text(auth, "m4399_ope_id_atv_warn_tip"));
        assertTrue(auth.isShowing());
        // The refusal leaves the user where they were, so no heartbeat beyond the login's is sent.
        assertEquals(1, calls(backend, HEARTBEAT).size());
    }

    @Test
    public void aMinorsIdIsConfirmedFirstAndOnlyAValidOneIsTakenForAMinor() throws Exception {
        AuthDialog auth = loginUnnamed("3003");

        // A minor's ID with a wrong check digit is not taken for a minor: it goes to the server, which refuses it.
        commit(auth, "张小明", MINOR_ID.substring(0, 17) + "7");
        TestSdk.await(() -> null != backend.last(REALNAME));
        // No call to label-index was recorded, so the invalid ID never took the minor's path.
        assertNull(backend.last("/openapiv2/label-index.html"));

        // A valid one asks to confirm first, with the under-age tip.
        commit(auth, "张小明", MINOR_ID);
        ConfirmDialog2 confirm = awaitDialog(ConfirmDialog2.class);
        assertEquals("未成年人提示", text(confirm, "m4399_ope_id_atv_title"));
        // The valid minor ID waits for the confirmation and is not yet sent, so the count stays at
        // the one refused request.
        assertEquals(1, calls(backend, REALNAME).size());
        // The negative button is the one that confirms here.
        confirm.findViewById(Res.id("m4399_id_tv_negative")).performClick();

        // Confirmed, it is sent; the heartbeat then limits the minor (202).
        TestSdk.await(() -> calls(backend, REALNAME).size() == 2);
        awaitHeartbeats(backend, 2);
        // 202 is the status code the heartbeat sets for a minor.
        assertEquals(202, ProviderHub.getInstance().getAntiCheck().getStatusCode());
    }

    @Test
    public void aForeignerAuthenticatesOnItsPageWhichClosesTheDialogOnItsWayOut() throws Exception {
        AuthDialog auth = loginUnnamed("3006");
        auth.findViewById(Res.id("m4399_ope_id_atv_foreign")).performClick();
        // The foreign link starts `OperateActivity` with `ForeignFragment` as its entry fragment,
        // instead of changing the dialog.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForeignFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        // Built from the captured intent, so the page runs as the SDK asked for it.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        WebView web = host.get().findViewById(Res.id("m4399_native_webview"));
        // The page URL carries the uid, that user's token and the game key.
        assertEquals("https://help.example/anti/foreign?uid=3006&token=at3006&game=" + TestSdk.GAME_KEY,
                shadowOf(web).getLastLoadedUrl());

        // The page records the permanent residence ID and tells the SDK, then closes itself.
        AntiRoutes.identify(backend, "3006", "约翰", "930840198501011234");
        ((ForeignFragment) shadowOf(web).getJavascriptInterface("AppBridge")).send("{\"name\":\"sec:abroad/realname/success\"}");
        Object page = shadowOf(web).getJavascriptInterface("android");
        // Reached through reflection, as the page's bridge object is known here only as a plain
        // object.
        Method finish = page.getClass().getMethod("finishActivity", String.class);
        finish.setAccessible(true);
        finish.invoke(page, "");
        assertTrue(host.get().isFinishing());
        // Runs the rest of the host's lifecycle, the exit that the test title says closes the
        // dialog.
        host.pause().stop().destroy();

        // On its way out the user is fetched again and checked: an adult, the dialogs close.
        awaitHeartbeats(backend, 2);
        AntiTests.pass(1);
        // Both the extra second of time and the heartbeat are needed before the dialog is gone.
        assertFalse(auth.isShowing());
    }
}
