/*
 * Checks the notices the SDK shows around start-up, against a back end whose answers each test
 * sets: a maintenance notice during init, an account notice the player ticks not to see again, and
 * the start-up ad followed by the comment prompt. Each test begins with TestSdk.backend(), which
 * clears the back end and the SDK's process-wide state. Tests press dialog views looked up by
 * resource id, then wait with TestSdk.await, which idles the main looper between polls.
 * ShadowDialog.getLatestDialog is how a test finds what the SDK showed, so waits compare against
 * the dialog seen before to avoid reading a stale one.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.main.comment.CommentDialog;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.ExtRoutes;
import stubs.backend.MainRoutes;

@RunWith(RobolectricTestRunner.class)
public class StartupNoticeTest {
    /**
     * Reassigned halfway through the first test, because a second TestSdk.backend() reset is what
     * lets init run again from scratch.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    /** Inits the game while the back end announces a maintenance, and gives its notice. */
    private MaintainDialog maintenance(Activity game, TestSdk.InitResult result, boolean cancelable) throws Exception {
        // The init.config entry puts a maintenance block in init's config answer; cancelable
        // decides whether the notice offers its close icon and may be dismissed.
        backend.state.put("init.config", json("maintain", json("enabled", true, "show_dialog", true, "title", "停服维护",
                "link", "https://help.example/maintain.html", "cancelable", cancelable)));
        // Kept so the wait below accepts only a MaintainDialog opened by this init, and not one
        // still showing from the first half of the test.
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCenter.getInstance().setConfig(TestSdk.config(game));
        OperateCenter.getInstance().init(game, result);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof MaintainDialog && ShadowDialog.getLatestDialog() != before);
        return (MaintainDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMaintenanceNoticeBlocksTheStartUnlessItMayBeClosed() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.InitResult blocked = new TestSdk.InitResult();
        MaintainDialog notice = maintenance(game, blocked, false);
        assertEquals("停服维护", ((TextView) notice.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
        WebView page = notice.findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://help.example/maintain.html", shadowOf(page).getLastLoadedUrl());
        // With cancelable false the close icon is hidden and back is ignored: five seconds of
        // looper time later the notice still shows and init's listener has had no call, so the
        // start stays blocked.
        assertTrue(notice.findViewById(Res.id("m4399_ope_id_iv_close")).getVisibility() != View.VISIBLE);
        notice.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(notice.isShowing());
        assertEquals(0, blocked.calls);

        // The first notice is never closed, which is why maintenance() must tell a new
        // MaintainDialog from the previous latest dialog.
        backend = TestSdk.backend();
        Activity later = TestSdk.activity();
        TestSdk.InitResult closable = new TestSdk.InitResult();
        MaintainDialog open = maintenance(later, closable, true);
        open.findViewById(Res.id("m4399_ope_id_iv_close")).performClick();
        // Closing a cancelable notice lets init go on, and its listener is called exactly once.
        TestSdk.await(() -> closable.calls == 1);
        assertFalse(open.isShowing());
    }

    @Test
    public void aNoticeTickedNotToShowAgainIsNotShownAgain() throws Exception {
        TestSdk.initWithUser(TestSdk.activity(), "9002");
        ExtRoutes.notice(backend, "9002", 5, "账号申诉", "申诉已受理");
        NoticeManager.getInstance().showNotice();
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Ticking the checkbox container before closing makes the close send the notice's id, 5,
        // to closeNotice as nid.
        notice.findViewById(Res.id("m4399_ope_id_cb_select_container")).performClick();
        notice.findViewById(Res.id("m4399_ope_id_base_dialog_iv_close")).performClick();
        TestSdk.await(() -> backend.last("/openapiv2/complaint-closeNotice.html") != null);
        assertEquals("5", backend.last("/openapiv2/complaint-closeNotice.html").param("nid"));

        // The first notice request is kept so the wait below knows when showNotice has fetched
        // again. settle then lets that answer be handled before the check that no new NoticeDialog
        // appeared.
        Backend.Call first = backend.last("/openapiv2/complaint-notice.html");
        NoticeManager.getInstance().showNotice();
        TestSdk.await(() -> backend.last("/openapiv2/complaint-notice.html") != first);
        TestSdk.settle();
        shadowOf(Looper.getMainLooper()).idle();
        // The ticked notice may still be the latest dialog, so only a different NoticeDialog would
        // mean it was shown again.
        assertFalse(ShadowDialog.getLatestDialog() instanceof NoticeDialog && ShadowDialog.getLatestDialog() != notice);
    }

    @Test
    public void theStartupAdIsShownAndThenTheCommentPrompt() throws Exception {
        // The comment flag turns the comment prompt on, MainRoutes.COMMENT_CYCLE sets the cycle
        // the prompt waits out, and publishAd puts an ad for this game key in the back end's
        // answers.
        backend.state.put("init.config", json("flags", json("comment", true)));
        backend.state.put(MainRoutes.COMMENT_CYCLE, 1);
        MainRoutes.publishAd(backend, TestSdk.GAME_KEY);
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "9001");
        // After a login the notices are fetched, the start-up ad among them.
        NoticeManager.getInstance().showNotice();
        // The ad counts as ready only when its entry is in StartupAd.ads and its image is in the
        // file cache under the entry's localPath.
        TestSdk.await(() -> !StartupAd.ads.isEmpty() && StartupAd.FILE_CACHE.getBitmap(StartupAd.ads.get(0).localPath) != null);
        assertEquals("ad" + TestSdk.GAME_KEY, StartupAd.ads.get(0).adId);

        StartupAd.showSplash(game);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashDialog);
        assertEquals(View.VISIBLE, splash.findViewById(Res.id("m4399_ope_special_shaped_iv_pic")).getVisibility());
        splash.findViewById(Res.id("m4399_ope_special_shaped_iv_close")).performClick();
        // Once the ad is closed the SDK asks for its own comment prompt and shows it after the prompt's cycle.
        TestSdk.await(() -> backend.last("/openapiv2/comment.html") != null);
        assertFalse(splash.isShowing());
        assertEquals("2", backend.last("/openapiv2/comment.html").param("type"));
        // Each poll moves the looper clock one second, so the prompt's cycle passes on the
        // looper's clock while await keeps checking.
        TestSdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() instanceof CommentDialog;
        });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
