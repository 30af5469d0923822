/*
 * Tests the account-completion step of authenticate against the stub backend. Each answer lands in
 * told as code and message: 50 when the account is complete or a phone gets bound, 52 when the
 * step is closed and 53 when it is skipped. A skip is kept, so later calls for that login answer
 * without asking the backend.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    private Backend backend;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    /**
     * Returns once there is a new answer or a new LogicDialog; since && binds tighter than ||, the
     * dialog branch needs both of its parts. When the call answers without showing a dialog, the
     * dialog returned is just whichever was latest.
     */
    private Dialog authenticate(Activity game) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        int answers = told.size();
        OperateCenter.getInstance().authenticate(game, (code, message) -> told.add(code + " " + message));
        TestSdk.await(() -> told.size() > answers || ShadowDialog.getLatestDialog() instanceof LogicDialog
                && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPhoneBoundOnTheStepsPageCompletesTheAccount() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "6001");
        Dialog step = authenticate(game);
        assertEquals("完善帐号", ((TextView) step.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
        TextView bind = step.findViewById(Res.id("m4399_ope_auth_logic_main_btn"));
        assertEquals("绑定手机", bind.getText().toString());
        bind.performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://api.gamecenter.example/phone.html?state=" + ProviderHub.getInstance().getUserModel().state,
                shadowOf(web).getLastLoadedUrl());
        // The page reports the phone bound (status 2).
        Object bridge = shadowOf(web).getJavascriptInterface("bindPhoneCallback");
        // The bridge's class is not imported here, so onResult(int, String) is reached through
        // reflection; status 2 stands for bound.
        bridge.getClass().getMethod("onResult", int.class, String.class).invoke(bridge, 2, "绑定成功");
        TestSdk.await(() -> !told.isEmpty());
        // The page's message is passed on with code 50, the step closes and the user model records
        // phoneBound 2.
        assertEquals("[50 绑定成功]", told.toString());
        assertFalse(step.isShowing());
        assertEquals(2, ProviderHub.getInstance().getUserModel().phoneBound);
    }

    @Test
    public void aCompletedAccountPassesAtOnceAndASkipOrCloseEndsTheStep() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "6002");
        // Closing the step refuses it.
        authenticate(game).findViewById(Res.id("m4399_ope_auth_logic_close_btn")).performClick();
        assertEquals("[52 已拒绝认证]", told.toString());

        // A skip is kept for this login: the next call answers at once, without asking the back end.
        authenticate(game).findViewById(Res.id("m4399_ope_auth_logic_skip_btn")).performClick();
        // Counted after the skip, so the equal count below shows the third call made no backend
        // call.
        int asked = backend.calls.size();
        authenticate(game);
        assertEquals("[52 已拒绝认证, 53 已跳过认证, 53 已跳过认证]", told.toString());
        assertEquals(asked, backend.calls.size());

        // The back end knows of a phone bound to the next user: nothing is left to complete.
        Activity other = TestSdk.activity();
        TestSdk.initWithUser(other, "6003");
        // The stub backend's record of this user is changed before authenticate asks, and
        // told.get(3) is the fourth answer of the test.
        backend.user(ProviderHub.getInstance().getUserModel().state).put("phoneBound", 2);
        authenticate(other);
        assertEquals("50 认证已通过", told.get(3));
    }
}
