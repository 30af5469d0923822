package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubs.backend.Backend;
import stubs.backend.GameboxRoutes;

/**
 * The exclusive edition's activation, which a login passes before it ends: LoginManager asks
 * OperateFacade.verifyRealName, which OperateGuard hands to GameBoxActivation when the guard is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private Backend backend;
    private ActivityController<Activity> controller;
    private Activity activity;
    private TestSdk.InitResult init;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        // With the guard on, verifyRealName goes through the activation. The title and button text
        // are what the install dialog must show.
        backend.state.put("init.config", json("flags", json("guard", true),
                "activation", json("title", "请先安装游戏盒", "button_text", "去安装")));
        controller = BoxApps.game();
        activity = controller.get();
    }

    @Test
    public void theLoginAtInitEndsOnceTheGameBoxIsReadyAndTheActivationReported() throws Exception {
        Dialog confirm = initWith(TestSdk.user("5001"));
        // Not activated yet and no game box: the login waits for the box.
        assertEquals("请先安装游戏盒", GameBoxTest.text(confirm, "m4399_id_tv_dialog_title"));
        assertEquals("去安装", GameBoxTest.text(confirm, "m4399_id_tv_positive"));
        // While the dialog is up, init is not told.
        assertEquals(0, init.calls);

        BoxApps.installGameBox("7.0");
        // The box is installed while the dialog is showing. Pausing and resuming the game is what
        // lets the check see it.
        controller.pause().resume();
        TestSdk.await(() -> init.calls > 0);
        assertTrue(init.success);
        assertEquals("5001", init.user.getUid());
        assertFalse(confirm.isShowing());
        String state = ProviderHub.getInstance().getUserModel().state;
        // The server marks the user activated by the user's state. This test waits for that mark
        // before checking again.
        TestSdk.await(() -> backend.state.containsKey(GameboxRoutes.ACTIVATED)
                && ((Set<?>) backend.state.get(GameboxRoutes.ACTIVATED)).contains(state));

        // Activated: let in at once, without the box being asked for.
        BoxApps.Result told = new BoxApps.Result();
        // A second check, with the user now activated, answers OK with no dialog.
        OperateFacade.getInstance().verifyRealName(activity, r -> told.onResult(r.code(), r.message()));
        TestSdk.await(() -> told.code != null);
        assertEquals(AlResult.OK.code(), (int) told.code);
    }

    @Test
    public void aBlockedUserSeesTheServersNoticeAndClosingItStopsTheLogin() throws Exception {
        UserModel user = TestSdk.user("5002");
        // Blocks this user's state, so the server's check answers with the notice.
        backend.state.put(GameboxRoutes.BLOCKED, Set.of(user.state));
        Dialog notice = initWith(user);
        assertEquals("本游戏为独家首发，请到游戏盒中激活后再玩", GameBoxTest.text(notice, "m4399_ope_id_tv_message"));
        assertEquals("去激活", GameBoxTest.text(notice, "m4399_ope_id_btn_ok"));
        notice.findViewById(Res.id("m4399_ope_id_btn_ok")).performClick();
        // The notice's button only shows a toast and leaves the notice open.
        assertEquals("请到游戏盒中激活", ShadowToast.getTextOfLatestToast());
        assertTrue(notice.isShowing());

        notice.findViewById(Res.id("m4399_ope_id_ib_close")).performClick();
        assertFalse(notice.isShowing());
        // The login stops there: the user is logged out and init never reports it.
        assertFalse(ProviderHub.getInstance().isUserValid());
        // Either init is never told, or it is told of a failure.
        assertFalse(init.calls > 0 && init.success);
    }

    /**
     * Keeps the user as an earlier start would have (as TestSdk.initWithUser does), starts init and waits for the
     * dialog that the activation check shows.
     */
    private Dialog initWith(UserModel user) throws Exception {
        BoxApps.keepUser(activity, user);
        init = new TestSdk.InitResult();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        OperateCenter.getInstance().init(activity, init);
        // Waits for both the server's activation check and a visible dialog. Either one alone may
        // come first.
        TestSdk.await(() -> backend.last("/openapiv2/dujia-check.html") != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
