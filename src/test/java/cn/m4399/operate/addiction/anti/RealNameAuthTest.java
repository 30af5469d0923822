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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RealNameAuthTest {
    private static final String REALNAME = "/openapiv2/oauth-realname.html";
    private Backend backend;
    private Activity activity;
    private TestSdk.InitResult init;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = AntiTests.activity(backend);
    }

    /** Logs in a user without a real-name record: the heartbeat asks for it with the real-name dialog. */
    private AuthDialog loginUnnamed(String uid) throws Exception {
        init = AntiTests.startWithUser(activity, uid);
        AuthDialog auth = awaitDialog(AuthDialog.class);
        assertEquals("根据国家规定，游戏用户需要实名认证", text(auth, "m4399_ope_id_atv_title"));
        return auth;
    }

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
        assertEquals("state-3001", sent.param("state"));
        assertTrue(!sent.param("id_serial").contains(ADULT_ID));

        // The heartbeat after it finds an adult and lets the dialog go.
        awaitHeartbeats(backend, 2);
        AntiTests.pass(1);
        assertNull(dialog());
        assertEquals(1, ProviderHub.getInstance().getUserModel().idcardState);
        // Init, which waited for the authentication, ends with the user.
        assertEquals(1, init.calls);
        assertTrue(init.success);
        assertEquals("3001", init.user.getUid());
    }

    @Test
    public void anInvalidIdIsRefusedByTheServerAndTheDialogShowsWhy() throws Exception {
        AuthDialog auth = loginUnnamed("3002");

        commit(auth, "王小二", ADULT_ID.substring(0, 17) + "0");
        TestSdk.await(() -> null != backend.last(REALNAME));
        TestSdk.await(() -> View.VISIBLE == auth.findViewById(Res.id("m4399_ope_id_ll_warn_tip")).getVisibility());
        assertEquals("身份证号码有误，请重新输入", text(auth, "m4399_ope_id_atv_warn_tip"));
        assertTrue(auth.isShowing());
        assertEquals(1, calls(backend, HEARTBEAT).size());
    }

    @Test
    public void aMinorsIdIsConfirmedFirstAndOnlyAValidOneIsTakenForAMinor() throws Exception {
        AuthDialog auth = loginUnnamed("3003");

        // A minor's ID with a wrong check digit is not taken for a minor: it goes to the server, which refuses it.
        commit(auth, "张小明", MINOR_ID.substring(0, 17) + "7");
        TestSdk.await(() -> null != backend.last(REALNAME));
        assertNull(backend.last("/openapiv2/label-index.html"));

        // A valid one asks to confirm first, with the under-age tip.
        commit(auth, "张小明", MINOR_ID);
        ConfirmDialog2 confirm = awaitDialog(ConfirmDialog2.class);
        assertEquals("未成年人提示", text(confirm, "m4399_ope_id_atv_title"));
        assertEquals(1, calls(backend, REALNAME).size());
        confirm.findViewById(Res.id("m4399_id_tv_negative")).performClick();

        // Confirmed, it is sent; the heartbeat then limits the minor (202).
        TestSdk.await(() -> calls(backend, REALNAME).size() == 2);
        awaitHeartbeats(backend, 2);
        assertEquals(202, ProviderHub.getInstance().getAntiCheck().getStatusCode());
    }
}
