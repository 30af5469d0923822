package cn.m4399.operate.extension.index;

import static cn.m4399.operate.extension.ExtTests.UID;
import static cn.m4399.operate.extension.ExtTests.idle;
import static cn.m4399.operate.extension.ExtTests.latest;
import static cn.m4399.operate.extension.ExtTests.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.extension.ExtTests;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;

/**
 * Each test starts from ExtTests.start(), which gives a fresh backend stub, and then opens the
 * user centre with a tap on the ball.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private Backend backend;
    private Activity activity;
    private UserCenterDialog center;
    private UserCenterJsInterface bridge;

    /**
     * The user centre opened by a tap on the ball, and the bridge that its page calls.
     */
    @Before
    public void setUp() throws Exception {
        backend = ExtTests.start();
        activity = ExtTests.activity;
        center = ExtTests.userCenter();
        bridge = ExtTests.bridge(center);
    }

    @Test
    public void switchAccountGoesToTheLoginOrAsksForTheGameBox() throws Exception {
        // The game box is turned off first so that the switch goes to the login. It is turned back
        // on below to reach the download dialog.
        ProviderHub.getInstance().getConfigData().gameBoxConfig.supported = false;
        // An agreement is pending: the login asks for it first.
        AccountRoutes.of(backend).protocol = "2";
        bridge.switchAccount();
        // The label request may not have been made yet when switchAccount returns, so it is
        // awaited before it is read.
        TestSdk.await(() -> backend.last("/openapiv2/label-index.html") != null);
        Backend.Call labels = backend.last("/openapiv2/label-index.html");
        assertEquals("sdk_login_window", labels.param("key"));
        // The request must carry the state of the current user model.
        assertEquals(ProviderHub.getInstance().getUserModel().state, labels.param("state"));
        TestSdk.await(() -> latest().getClass().getSimpleName().equals("AgreementDialog"));

        // A game that logs in through the game box asks for it when the box is missing.
        ProviderHub.getInstance().getConfigData().gameBoxConfig.supported = true;
        bridge.switchAccount();
        assertEquals("DownloadDialog", latest().getClass().getSimpleName());
    }

    @Test
    public void logoutAfterConfirmingLogsOutAndClosesTheUserCentre() throws Exception {
        bridge.logoutClick();
        Dialog confirm = latest();
        assertEquals(Res.getString(Res.string("m4399_ope_uc_logout_warning_msg")),
                ((TextView) confirm.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
        confirm.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        TestSdk.await(() -> !OperateCenter.getInstance().isLogin());
        // Logout is awaited first. The idle then lets the user centre close before its visibility
        // is checked.
        idle(10);
        assertFalse(center.isShowing());
        assertFalse(ProviderHub.getInstance().getFabController().isFabVisible());
    }

    @Test
    public void pageReadsTheUserTheGameAndTheCouponsFromTheSdk() throws Exception {
        JSONObject user = new JSONObject(bridge.user());
        assertEquals(UID, user.getString("uid"));
        assertEquals(ProviderHub.getInstance().getUserModel().state, user.getString("state"));
        JSONObject game = new JSONObject(bridge.game());
        assertEquals(TestSdk.GAME_KEY, game.getString("key"));
        assertEquals(ProviderHub.getInstance().getConfigData().gameInfo.gameName, game.getString("gameName"));
        assertEquals(Res.getString(Res.string("m4399_ope_could_game_coupon_general")),
                new JSONObject(bridge.sdk()).getString("source"));
        // The coupons the page activates are kept per user and given back without the user's prefix.
        assertEquals("{\"c1\":2}", bridge.sync("{\"c1\":2}"));
        assertEquals(2, ProviderHub.getInstance().getSession().getCoupons().getInt(UID + "-c1"));
    }

    @Test
    public void bridgeCallsReachTheJobsTheyStart() throws Exception {
        // Customer service: the 54kefu page of the address the page gives, with its title.
        bridge.serviceClick("{\"serviceUrl\":\"https://m.4399api.com/kf.html\",\"config\":{\"title\":\"客服\",\"orientation\":\"1\"}}");
        // getNextStartedActivity takes the intent off Robolectric's queue, so the video check
        // below gets the next started activity.
        Intent service = shadowOf(activity).getNextStartedActivity();
        Bundle args = service.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS);
        assertEquals("cn.m4399.operate.component.HtmlFullScreenFragment54", service.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("https://m.4399api.com/kf.html", args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("客服", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));

        // A video of the page plays full screen in its own activity.
        bridge.openFullscreenVideo("https://m.4399api.com/v.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompatibilityFullscreenVideoFragment.class.getName(), video.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("https://m.4399api.com/v.mp4", video.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("VIDEO_URL"));

        // The page hides the ball until the game starts again.
        bridge.setShowSphere(true, "", "");
        // Passing true hides the ball. getShowSphere then reports true.
        assertFalse(ProviderHub.getInstance().getFabController().isFabVisible());
        assertTrue(bridge.getShowSphere());

        // A picture of the page, full screen; screen recording, which first tells how it works.
        bridge.openFullscreenImg("https://m.4399api.com/a.png");
        assertEquals("FullscreenImgDialog", latest().getClass().getSimpleName());
        bridge.screenRecordAct();
        assertEquals("HelpDialog", latest().getClass().getSimpleName());

        // Face verification orders a check of the user, the page's address as its order.
        bridge.faceVerify("https://m.4399api.com/fv.html");
        // Polls for at most 500 × 10 ms, about 5 s, for the face check request.
        for (int i = 0; i < 500 && backend.last("/facedetector/index.html") == null; i++) {
            Thread.sleep(10);
        }
        Backend.Call order = backend.last("/facedetector/index.html");
        assertEquals(UID, order.param("uid"));
        assertEquals("https://m.4399api.com/fv.html", order.param("orderNo"));
    }

    @Test
    public void pageThatSaidItIsReadyIsKeptForTheNextTap() throws Exception {
        // Closed before its page got ready: the next tap builds the user centre again.
        center.cancel();
        ProviderHub.getInstance().getFabController().onFabAction();
        // The cast holds only if the tap shows a new UserCenterDialog as the latest dialog.
        UserCenterDialog again = (UserCenterDialog) latest();
        assertTrue(again != center && again.isShowing());

        ((UserCenterJsInterface) shadowOf(web(again)).getJavascriptInterface("opeNativeApi")).hidePlaceholder();
        assertEquals(android.view.View.GONE, again.findViewById(Res.id("m4399_ope_id_placeholder_parent")).getVisibility());
        again.cancel();
        ProviderHub.getInstance().getFabController().onFabAction();
        // The same instance is shown again, and no new dialog is built.
        assertTrue(latest() == again && again.isShowing());
    }
}
