/*
 * Tests the floating ball with the SDK started by ExtTests. It covers visibility across login,
 * logout and the login answer's assist switch, the ball's glide and dock after a drag, hiding
 * through the close area and the settings dialog, the red dot and prompts, and network changes.
 * Touches go straight to the ball's window, found among the windows held by Robolectric's window
 * manager. Time moves only as the main looper is idled, so animations and delays run just as far
 * as each test advances them. Back-end calls are counted by path to tell when a new ball's checks
 * are done.
 */
package cn.m4399.operate.extension.fab;

import static cn.m4399.operate.extension.ExtTests.ENTRY;
import static cn.m4399.operate.extension.ExtTests.UID;
import static cn.m4399.operate.extension.ExtTests.count;
import static cn.m4399.operate.extension.ExtTests.idle;
import static cn.m4399.operate.extension.ExtTests.page;
import static cn.m4399.operate.extension.ExtTests.touch;
import static cn.m4399.operate.extension.ExtTests.web;
import static cn.m4399.operate.extension.ExtTests.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.OauthRequest;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.extension.ExtTests;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.backend.Backend;
import stubs.backend.ExtRoutes;

@RunWith(RobolectricTestRunner.class)
public class FabTest {
    private Backend backend;
    private Activity activity;
    /**
     * Ball controller from ProviderHub that the tests query for visibility.
     */
    private FabController fab;

    @Before
    public void setUp() throws Exception {
        backend = ExtTests.start();
        activity = ExtTests.activity;
        fab = ProviderHub.getInstance().getFabController();
    }

    /**
     * Drags the ball by whole steps to (x, y) and lets it go.
     */
    private static void drag(FabFloatView ball, int x, int y) {
        // Moves are relative to the down point at (0, 0), so each offset is target minus start.
        // The half-way move splits the drag into two steps: from x 0 to 40, the moves are 20 then
        // 40, and integer halving drops a leftover pixel.
        int fromX = ball.getPosX(), fromY = ball.getPosY();
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, (x - fromX) / 2, (y - fromY) / 2);
        touch(ball, MotionEvent.ACTION_MOVE, x - fromX, y - fromY);
        touch(ball, MotionEvent.ACTION_UP, x - fromX, y - fromY);
    }

    /**
     * A down and an up at the same point make a tap; the user centre opens asynchronously after
     * it.
     */
    private static UserCenterDialog tapBall() throws Exception {
        FabFloatView ball = window(FabFloatView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
        return (UserCenterDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ballAppearsForTheLoggedInUserAndATapOpensTheUserCentre() throws Exception {
        // The ball is already visible after login, before the game calls showBall.
        assertTrue(fab.isFabVisible());
        OperateCenter.getInstance().showBall(activity);
        TestSdk.await(fab::isFabVisible);

        UserCenterDialog center = tapBall();
        assertTrue(center.isShowing());
        assertEquals(ENTRY, page(center).getEntryUrl());
        // Opening the centre tells its page it is visible through onShowVisible.
        assertEquals("javascript:window.opeApi.onShowVisible();", shadowOf(web(center)).getLastLoadedUrl());
        // The ball stays hidden while the centre is open and returns about 100 ms after it is
        // cancelled.
        assertFalse(fab.isFabVisible());

        center.cancel();
        idle(100);
        assertTrue(fab.isFabVisible());

        // A logout takes the ball away.
        OperateCenter.getInstance().logout();
        TestSdk.await(() -> !fab.isFabVisible());
    }

    @Test
    public void assistSwitchOfALoginAnswerTurnsTheBallOffAndOn() throws Exception {
        // The back end's login answer for this user, with the switch.
        String state = ProviderHub.getInstance().getUserModel().state;
        boolean[] on = {false};
        // Overrides the oauth answer for this user's state. assist_switch is read from on[0] on
        // every call, so the loop can flip it between requests.
        backend.on("/openapiv2/oauth.html", "state", state, call -> new JSONObject(backend.user(state).toString())
                .put("code", 200).put("message", "success").put("assist_switch", on[0]));
        // Off comes before on, so the second pass shows the switch bringing the ball back rather
        // than a default.
        for (boolean turn : new boolean[]{false, true}) {
            on[0] = turn;
            boolean[] checked = {false};
            // The oauth request answers asynchronously, so its callback's flag is awaited before
            // showing the ball.
            OauthRequest.requestOauth(result -> checked[0] = true);
            TestSdk.await(() -> checked[0]);
            OperateCenter.getInstance().showBall(activity);
            assertEquals(turn, fab.isFabVisible());
        }
    }

    @Test
    public void releasedBallGlidesToTheNearestEdgeThenDocksHalfBeyondIt() throws Exception {
        OperateCenter.getInstance().showBall(activity);
        FabFloatView ball = window(FabFloatView.class);
        int size = ball.getBallSize();

        drag(ball, 40, 200);
        assertEquals(40, ball.getPosX());
        // After 1 s the ball, released at x 40, has glided to the left edge at x 0, and y is
        // unchanged at 200.
        idle(1000);
        assertEquals(0, ball.getPosX());
        assertEquals(200, ball.getPosY());

        idle(3500);
        // After 3.5 s more it docks half beyond the edge: posX is -size/2, so a 60 px ball sits at
        // -30. The window's params.x stays 0, so the half-hidden offset is not carried by the
        // layout params.
        assertEquals(-size / 2, ball.getPosX());
        assertEquals(200, ball.getPosY());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(0, params.x);
    }

    @Test
    public void ballDroppedOnTheCloseAreaIsHiddenAsTheSettingsDialogSays() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer, giving the flip-to-show option a sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        OperateCenter.getInstance().showBall(activity);

        // Turning the phone over brings back a ball hidden with the first option.
        dropOnCloseArea();
        HideSettingsDialog settings = (HideSettingsDialog) ShadowDialog.getLatestDialog();
        // The first option brings the ball back when the device is flipped, as its toast says.
        settings.findViewById(Res.id("m4399_ope_id_content_set_one_ll")).performClick();
        settings.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertFalse(fab.isFabVisible());
        assertEquals(Res.getString(Res.string("m4399_ope_fab_hide_flip_device_redisplay")), ShadowToast.getTextOfLatestToast());
        // Gravity on z at -9.8 and then +9.8, face down then face up; the ball returns only after
        // the pair.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, -9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.8f}).build());
        assertTrue(fab.isFabVisible());

        // The second option keeps it hidden till the game starts again, whatever the game asks.
        dropOnCloseArea();
        settings = (HideSettingsDialog) ShadowDialog.getLatestDialog();
        // The second option keeps the ball hidden, so a later showBall leaves it hidden.
        settings.findViewById(Res.id("m4399_ope_id_content_set_two_rl")).performClick();
        settings.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertFalse(fab.isFabVisible());
        assertEquals(Res.getString(Res.string("m4399_ope_fab_hide_display_next_startup")), ShadowToast.getTextOfLatestToast());
        OperateCenter.getInstance().showBall(activity);
        assertFalse(fab.isFabVisible());
    }

    /**
     * Drags the ball 40 px so the close area appears, then drops it near the bottom centre of the
     * screen.
     */
    private void dropOnCloseArea() {
        FabFloatView ball = window(FabFloatView.class);
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, 0, 40);
        CloseAreaView area = window(CloseAreaView.class);
        // The area is measured with an exact width of 0 and an unspecified height, then laid out,
        // so that it has bounds when the drop is checked.
        area.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 0);
        area.layout(0, 0, area.getMeasuredWidth(), area.getMeasuredHeight());
        int x = ball.getScreenWidth() / 2 - ball.getBallSize() / 2, y = ball.getScreenHeight() - 80;
        // Offsets stay relative to the down point. The first move already shifted posY by 40, so
        // 40 + y - posY equals y minus the start; posX has not moved, so x - posX is the full
        // offset.
        touch(ball, MotionEvent.ACTION_MOVE, x - ball.getPosX(), 40 + y - ball.getPosY());
        touch(ball, MotionEvent.ACTION_UP, x - ball.getPosX(), 40 + y - ball.getPosY());
        // Lets the drop take effect and the settings dialog appear.
        idle(100);
    }

    @Test
    public void replyToAComplaintLightsTheRedDotAndItsPromptOpensTheMessages() throws Exception {
        // A user who has used the ball before and has no news: no red dot, no prompt.
        OperateCenter.getInstance().showBall(activity);
        tapBall().cancel();
        OperateCenter.getInstance().showBall(activity);
        // Waits for three rounds of checks, so the missing red dot and prompt come from finished
        // checks and not from checks still in flight.
        awaitChecks(3);
        assertFalse(badge());
        assertNull(window(FabPopView.class));

        // The back end now holds a reply to complaint r7 for this user.
        ExtRoutes.reply(backend, UID, "r7");
        OperateCenter.getInstance().showBall(activity);
        TestSdk.await(() -> window(FabPopView.class) != null && badge());
        FabPopView prompts = window(FabPopView.class);
        assertEquals(Res.getString(Res.string("m4399_ope_fab_msg_prompt")), prompts.text.content);

        // Opening the prompt shows the complaint list, with game key and state in its address, and
        // clears the red dot.
        prompts.onLookClick();
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterHtmlDialog);
        UserCenterHtmlDialog messages = (UserCenterHtmlDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://m.4399api.com/complaint/complaintList.html?game_key=" + TestSdk.GAME_KEY + "&state="
                + ProviderHub.getInstance().getUserModel().state, page(messages).getEntryUrl());
        assertFalse(badge());

        // Once read, a new ball neither lights up nor prompts it again.
        messages.dismiss();
        OperateCenter.getInstance().showBall(activity);
        // Rounds 4 and 5 come from the two showBall calls made since the last wait.
        awaitChecks(5);
        assertFalse(badge());
        assertNull(window(FabPopView.class));
    }

    @Test
    public void operatorsPromptShowsOnceAndOpensItsPageInTheUserCentre() throws Exception {
        // The back end now holds one operator's prompt, t1, whose target is a page of the user
        // centre.
        ExtRoutes.prompt(backend, "t1", "新活动", "登录领礼包", "https://m.4399api.com/uc/index.html#/gift", true);
        OperateCenter.getInstance().showBall(activity);
        TestSdk.await(() -> window(FabPopView.class) != null);
        FabPopView prompts = window(FabPopView.class);
        assertEquals("新活动", prompts.text.title);
        assertEquals("登录领礼包", prompts.text.content);

        // The user centre opens at the prompt's own address instead of ENTRY.
        prompts.onLookClick();
        UserCenterDialog center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://m.4399api.com/uc/index.html#/gift", page(center).getEntryUrl());

        center.cancel();
        OperateCenter.getInstance().showBall(activity);
        awaitChecks(3);
        // After the prompt has been shown once, a new ball shows it no more.
        assertNull(window(FabPopView.class));
    }

    /**
     * Waits for the checks of a new ball: red dot, prompt and complaint replies, each made {@code times} so far.
     */
    private void awaitChecks(int times) throws Exception {
        // Only the complaint-reply and red-dot paths are counted. Idling 100 ms afterwards lets
        // their answers reach the ball.
        TestSdk.await(() -> count(backend, "/openapiv2/complaint-newinformation.html") == times
                && count(backend, "/openapiv2/game-reddot.html") == times);
        idle(100);
    }

    private boolean badge() throws Exception {
        // badgeShown is a private field of BallView, read by reflection from the last ball window.
        Field shown = BallView.class.getDeclaredField("badgeShown");
        shown.setAccessible(true);
        return shown.getBoolean(window(FabFloatView.class));
    }

    @Test
    public void wifiComingBackTellsTheOpenPageAndPreloadsAClosedUserCentre() throws Exception {
        OperateCenter.getInstance().showBall(activity);
        UserCenterDialog center = tapBall();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's active network is set to connected Wi-Fi before the connectivity broadcast
        // goes out.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle(10);
        // The open centre's page is told of the change through networkChange('WIFI').
        assertEquals("javascript:window.opeApi.networkChange('WIFI');", shadowOf(web(center)).getLastLoadedUrl());

        // With the user centre closed, Wi-Fi loads it again unseen; the first such notice stands for the one that
        // a receiver gets when it registers, which tells no change.
        center.cancel();
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle(150);
        // The first broadcast after closing brings no new dialog; the latest is still the old
        // centre.
        assertSame(center, ShadowDialog.getLatestDialog());
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        idle(150);
        // The second broadcast preloads a new centre at ENTRY, with its decor view invisible.
        UserCenterDialog preloaded = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertNotSame(center, preloaded);
        assertEquals(ENTRY, page(preloaded).getEntryUrl());
        assertEquals(View.INVISIBLE, preloaded.getWindow().getDecorView().getVisibility());
        // About 150 ms later, the preloaded window is closed and its decor made visible again for
        // its next showing.
        idle(150);
        assertFalse(preloaded.isShowing());
        assertEquals(View.VISIBLE, preloaded.getWindow().getDecorView().getVisibility());
        // Its page outlives the window, ready for the next tap.
        assertTrue(shadowOf(web(preloaded)).getWebViewClient() instanceof AlWebClient);
    }
}
