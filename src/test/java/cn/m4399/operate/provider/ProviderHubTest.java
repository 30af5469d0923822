/*
 * Drives the SDK's start-up through ProviderHub and OperateCenter against the stub back end. A
 * served config fills the account info and the server clock, and a logged-in user reaches the
 * public API and the hub's observers. A kept user whose state the back end does not know is logged
 * out. A failing or refusing config request leads to a retry dialog or to quitting the game. Each
 * test gets a fresh back end and activity from TestSdk, and dialogs are read through Robolectric's
 * record of the latest one, by the title and button ids of the SDK's layouts.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.addiction.anti.AntiTests;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProviderHubTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        activity = TestSdk.activity();
    }

    /**
     * Gives null for a null dialog or for one without the title view, so it can be polled in
     * TestSdk.await before any dialog has shown without throwing.
     */
    private static String title(Dialog dialog) {
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(Res.id("m4399_id_tv_dialog_title"));
        return title == null ? null : title.getText().toString();
    }

    /**
     * The view must exist in the dialog; a missing id makes findViewById return null and the click
     * throw.
     */
    private static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
    }

    @Test
    public void startFillsAccountInfoFromTheServedConfig() throws Exception {
        // Sets up what init would do before start: the config on OperateCenter and the SDK
        // context. The test then calls the hub's start directly.
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        SdkInitializer.setupContext(activity, TestSdk.config(activity));
        // start reports through a callback, so the result is kept in an AtomicReference and
        // awaited until it is no longer null.
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        ProviderHub hub = ProviderHub.getInstance();
        hub.start(activity, result::set);
        TestSdk.await(() -> result.get() != null);

        assertTrue(result.get().success());
        AccountInfo info = hub.getConfigData();
        assertEquals(TestSdk.GAME_KEY, info.gameKey);
        assertEquals(activity.getPackageName(), info.packageName);
        // The stub back end derives these values from the game key sent, so they tie the parsed
        // answer to the request.
        assertEquals("c" + TestSdk.GAME_KEY, info.gameInfo.clientId);
        assertTrue(info.flags.providerEnabled);
        assertFalse(info.upgradeConfig.enabled);
        assertTrue(info.interceptConfig.enabled);
        // from the function switches and init's sdk_check
        assertTrue(info.switches.gameBoxEntry);
        assertEquals("pt-" + TestSdk.GAME_KEY, hub.getServerSettings().heartbeat.ptid);
        assertEquals("https://help.example/sdk/" + ProviderHub.getVersion() + ".html", info.lintConfig.docUrl);
        // what start makes of it: the game box's wording and the server's clock
        assertEquals("登录需要游戏盒", GameBoxDownloader.getConfig().loginTip);
        // Allows a minute of slack between the time machine's clock, in seconds, and the device
        // clock converted from milliseconds.
        assertTrue(Math.abs(hub.getTimeMachine().now() - System.currentTimeMillis() / 1000) < 60);
        assertTrue(hub.isTimeAllowed());
    }

    @Test
    public void userLoggedInIsTheOneThePublicApiGivesAndObserversAreTold() throws Exception {
        TestSdk.init(activity);
        List<Object> told = new ArrayList<>();
        // The observer records every user it is told about; only the last entry is checked, so any
        // earlier notifications do not matter.
        ProviderHub.getInstance().addObserver((o, user) -> told.add(user));
        UserModel model = TestSdk.login(activity, "2002");

        // The stub's answer for this login state is the reference that the public User must match
        // field by field.
        JSONObject answer = backend.user(model.state);
        assertTrue(model.isValid());
        User user = OperateCenter.getInstance().getCurrentAccount();
        assertEquals(answer.getString("uid"), user.getUid());
        assertEquals(answer.getString("name"), user.getName());
        assertEquals(answer.getString("nick"), user.getNick());
        assertEquals(answer.getString("state"), user.getState());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals("2002", ((UserModel) told.get(told.size() - 1)).uid);
    }

    @Test
    public void anInvalidUserIsRefused() throws Exception {
        // A model with a uid but no login state does not count as valid.
        UserModel noState = new UserModel();
        noState.uid = "3003";
        assertFalse(noState.isValid());

        // A kept user whose login state the back end never issued: init asks for a login and drops it.
        UserModel kept = TestSdk.user("3003");
        // Resetting the stub makes it forget the state it issued, so the kept user's state is
        // unknown when init checks it.
        backend.reset();
        new AlContext.Options(activity.getApplicationContext());
        SdkPreference.set("key_user_model", kept.toJson());
        // Init reports failure with an empty uid, shows the login prompt and sends the kept state
        // to oauth-out.
        TestSdk.InitResult result = TestSdk.init(activity);

        assertFalse(result.success);
        assertEquals("", result.user.getUid());
        TestSdk.await(() -> "登录提示".equals(title(ShadowDialog.getLatestDialog())));
        assertEquals(kept.state, backend.last("/openapiv2/oauth-out.html").param("state"));
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void aFailedConfigRequestOffersARetryThatFinishesInit() throws Exception {
        // Every conf request throws in the stub. Init then shows the network-failure dialog
        // without calling its listener (calls stays 0) and without any config data.
        backend.on("/openapiv2/conf.html", call -> {
            throw new IllegalStateException("down");
        });
        TestSdk.InitResult result = new TestSdk.InitResult();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        OperateCenter.getInstance().init(activity, result);
        TestSdk.await(() -> "网络连接失败".equals(title(ShadowDialog.getLatestDialog())));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(0, result.calls);
        assertNull(ProviderHub.getInstance().getConfigData());

        // After the reset, conf answers normally, so clicking retry completes init.
        backend.reset();
        click(retry, "m4399_id_tv_positive");
        TestSdk.await(() -> result.calls > 0);

        assertNotNull(backend.last("/openapiv2/check.html"));
        // the retry asks again only for what failed
        assertNull(backend.last("/openapiv2/conf-init.html"));
        assertFalse(retry.isShowing());
        assertEquals(TestSdk.GAME_KEY, ProviderHub.getInstance().getConfigData().gameKey);
        assertFalse(result.success);
    }

    @Test
    public void aCloudGameCancellingASecondRetryClosesTheFirstRetryToo() throws Exception {
        // The retries pass through CheckThrottle, whose static state an earlier test may have left
        // counting down.
        AntiTests.freshThrottle();
        backend.on("/openapiv2/conf.html", call -> {
            throw new IllegalStateException("down");
        });
        TestSdk.InitResult result = new TestSdk.InitResult();
        // A cloud-game config: while conf keeps failing, retrying opens a second retry dialog.
        // Cancelling that dialog closes both and calls the listener exactly once, with a failure.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey(TestSdk.GAME_KEY)
                .setForCloud(true).build());
        OperateCenter.getInstance().init(activity, result);
        TestSdk.await(() -> "网络连接失败".equals(title(ShadowDialog.getLatestDialog())));
        Dialog first = ShadowDialog.getLatestDialog();

        click(first, "m4399_id_tv_positive");
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != first);
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative");

        assertEquals(1, result.calls);
        assertFalse(result.success);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.isShowing());
    }

    @Test
    public void aRefusedConfigQuitsTheGame() throws Exception {
        // A 403 answer's message becomes the dialog title. Confirming it fails init, shows a
        // toast, and finishes the activity. Robolectric's ShadowProcess records the kill of the
        // process instead of performing it.
        backend.on("/openapiv2/conf.html", call -> Backend.json("code", 403, "message", "游戏已停止运营"));
        TestSdk.InitResult result = new TestSdk.InitResult();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        OperateCenter.getInstance().init(activity, result);
        TestSdk.await(() -> "游戏已停止运营".equals(title(ShadowDialog.getLatestDialog())));
        assertEquals(0, result.calls);

        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        TestSdk.await(() -> result.calls > 0);
        assertFalse(result.success);
        assertEquals("获取游戏配置失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
    }
}
