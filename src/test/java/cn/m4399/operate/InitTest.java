/*
 * Covers OperateCenter.init and the entry points that share it, reading each outcome through
 * TestSdk.InitResult, which counts listener calls and keeps success and the user. The cases are:
 * no user, an empty game key, a kept user, a second init while the first is running, a repeat init
 * from the same or another activity, and SingleGame.init. Counting requests to the config path
 * shows whether an init actually went to the server.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    /**
     * Returns null when there is no dialog or the dialog has no title view, so the waits can poll
     * before any dialog exists.
     */
    private static String title(Dialog dialog) {
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(Res.id("m4399_id_tv_dialog_title"));
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void initWithoutUserTellsFailureAndPromptsLogin() throws Exception {
        Activity activity = TestSdk.activity();
        // Without a kept user, init reports failure with an empty uid and calls the listener once,
        // yet SDK setup still ends inited and a login prompt follows.
        TestSdk.InitResult result = TestSdk.init(activity);
        assertFalse(result.success);
        assertEquals("", result.user.getUid());
        TestSdk.await(() -> "登录提示".equals(title(ShadowDialog.getLatestDialog())));
        // The login prompt's text is fetched with the label key sdk_login_popup.
        assertEquals("sdk_login_popup", backend.last("/openapiv2/label-index.html").param("key"));
        assertEquals(1, result.calls);
        assertTrue(SdkEntry.isInited());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void aGameKeyWithoutConfigEndsTheInitAndQuits() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.InitResult result = new TestSdk.InitResult();
        // An empty game key makes the server refuse the init config.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey("").build());
        OperateCenter.getInstance().init(activity, result);
        // The server's refusal is shown with the one way on: quitting.
        TestSdk.await(() -> "游戏不存在".equals(title(ShadowDialog.getLatestDialog())));
        // The listener hears the failure only after the quit button is pressed; the wait on
        // result.calls comes after the click. A toast and finishing the activity follow.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        TestSdk.await(() -> result.calls > 0);
        assertFalse(result.success);
        assertEquals(Res.getString(Res.string("m4399_ope_init_config_error")), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initWithKeptUserGivesTheUser() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.InitResult result = TestSdk.initWithUser(activity, "1001");
        assertTrue(result.success);
        assertEquals("1001", result.user.getUid());
        assertEquals("玩家1001", result.user.getNick());
        assertEquals(1, result.calls);
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(result.user.getState(), OperateCenter.getInstance().getCurrentAccount().getState());
        assertEquals("1001", ProviderHub.getInstance().getUserModel().uid);
    }
    /**
     * Counts requests to the config path, to tell whether an init went to the server.
     */
    private int configRequests() {
        return (int) backend.calls.stream().filter(c -> c.path.equals("/openapiv2/conf.html")).count();
    }

    @Test
    public void aSecondCallWhileInitialisingIsDroppedAndTheInitInProgressAnswers() throws Exception {
        Activity activity = TestSdk.activity();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        TestSdk.InitResult first = new TestSdk.InitResult();
        TestSdk.InitResult second = new TestSdk.InitResult();
        OperateCenter.getInstance().init(activity, first);
        // Called straight after the first init. Only one config request follows, the first
        // listener is never called, and the second is called once, with success false since no
        // user is kept.
        OperateCenter.getInstance().init(activity, second);
        TestSdk.await(() -> second.calls > 0);

        // One init ran; the listener kept last is told its result, once.
        assertEquals(1, configRequests());
        assertEquals(0, first.calls);
        assertEquals(1, second.calls);
        assertFalse(second.success);
    }

    @Test
    public void aReInitWithTheSameKeyAndActivityGivesTheUserAgainWhileAnotherActivityRunsInitAgain() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "1001");
        int requests = configRequests();
        Dialog shown = ShadowDialog.getLatestDialog();

        // Same key, same activity: told at once, from the kept user, with no request.
        TestSdk.InitResult again = new TestSdk.InitResult();
        // Answered synchronously: calls is already 1 with no wait, the request count is unchanged
        // and no new dialog appeared.
        OperateCenter.getInstance().init(activity, again);
        assertEquals(1, again.calls);
        assertTrue(again.success);
        assertEquals("1001", again.user.getUid());
        assertEquals(requests, configRequests());
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Same key from another activity: the whole init runs again, bound to that activity.
        Activity other = TestSdk.activity();
        // Another activity makes init request the config again and bind ProviderHub to the new
        // activity.
        TestSdk.InitResult fromOther = TestSdk.init(other);
        assertEquals(requests + 1, configRequests());
        assertEquals(1, fromOther.calls);
        assertTrue(fromOther.success);
        assertSame(other, ProviderHub.getInstance().getActivity());
        assertNotSame(activity, ProviderHub.getInstance().getActivity());
    }

    @Test
    public void singleGameInitTakesTheSamePathAndTellsItsListenerOnce() throws Exception {
        Activity activity = TestSdk.activity();
        OperateConfig config = new OperateConfig.Builder(activity).setGameKey("120077").build();
        final int[] told = {0};
        // SingleGame.init stores this exact config in OperateCenter and shows the login prompt
        // when no user is kept, as the other inits do.
        SingleGame.init(activity, config, () -> told[0]++);
        TestSdk.await(() -> told[0] > 0);
        TestSdk.await(() -> "登录提示".equals(title(ShadowDialog.getLatestDialog())));

        assertEquals(1, told[0]);
        assertSame(config, OperateCenter.getInstance().getConfig());
        assertEquals("120077", ProviderHub.getInstance().getConfigData().gameKey);
        assertTrue(SdkEntry.isInited());
    }
}
