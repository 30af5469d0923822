/*
 * Checks how OperateCenter opens game box pages. With the box installed, each call starts an
 * Intent whose action or routerUrl and extras carry ids from the ProviderHub config and the user's
 * uid. Without the box, a DownloadDialog worded by the init config is shown instead. The file also
 * covers useGameMall, which depends on the store the game sets, and the init entry points of
 * AdGame and M4399GameBoxClient. BoxApps.started returns the Intent the activity last started, and
 * assertDetailTab checks the shared game detail route together with its tab number.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GameBoxTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    @Test
    public void eachOpeningStartsItsGameBoxPageWithTheGameIds() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "1001");
        // The box is installed before any opening, so each call below starts a page instead of
        // offering the download.
        BoxApps.installGameBox("7.1.0");
        OperateCenter center = OperateCenter.getInstance();
        // The ids that each Intent must carry are read from the config stored by init, not fixed
        // in the test.
        AccountInfo config = ProviderHub.getInstance().getConfigData();
        int gameId = config.boxInfo.gameId;
        assertTrue(gameId > 0);

        center.showGameDetail(activity);
        Intent intent = BoxApps.started(activity);
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", intent.getAction());
        assertEquals(String.valueOf(gameId), intent.getStringExtra("game_id"));

        // The forum page gets the circle and forum ids from boxInfo, plus the uid and the client
        // id from gameInfo.
        center.showGameForum(activity);
        intent = BoxApps.started(activity);
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", intent.getAction());
        assertEquals(config.boxInfo.gamehubId, intent.getIntExtra("circle_id", -1));
        assertEquals(config.boxInfo.forumsId, intent.getIntExtra("forums_id", -1));
        assertEquals("1001", intent.getStringExtra("uid"));
        assertEquals(config.gameInfo.clientId, intent.getStringExtra("client_id"));

        // 77 is passed through as the forum post id extra.
        center.showGameForumDetail(activity, 77);
        intent = BoxApps.started(activity);
        assertEquals("gamehub/post_detail", intent.getStringExtra("routerUrl"));
        assertEquals(77, intent.getIntExtra("intent.extra.gamehub.forums.id", -1));

        // The game's detail page at its comment (3), welfare (4) and home (0) tabs.
        center.showGameCommentArea(activity);
        assertDetailTab(activity, gameId, 3);
        center.showGift(activity);
        assertDetailTab(activity, gameId, 4);
        center.startGameBox(activity);
        assertDetailTab(activity, gameId, 0);

        // The coupon page is addressed to the game box package explicitly and carries the uid.
        center.showCoupon(activity);
        intent = BoxApps.started(activity);
        assertEquals("coupon/center", intent.getStringExtra("routerUrl"));
        assertEquals(BoxApps.GAME_BOX, intent.getPackage());
        assertEquals("1001", intent.getStringExtra("uid"));

        // The activity id and its page address both travel as extras, unchanged.
        center.showActivityDetail(activity, 12, "https://gamebox.example/activity/12.html");
        intent = BoxApps.started(activity);
        assertEquals("activities/detail", intent.getStringExtra("routerUrl"));
        assertEquals(12, intent.getIntExtra("intent.extra.activity.id", -1));
        assertEquals("https://gamebox.example/activity/12.html", intent.getStringExtra("intent.extra.activity.url"));
    }

    @Test
    public void withoutTheGameBoxItsDownloadIsOfferedInThePageWording() throws Exception {
        // The init config gets a game_box section while no box is installed. The dialog's title
        // and its two button names are read from here, in that order: positive first, then
        // negative.
        backend.state.put("init.config", json("game_box", json(
                "apk_download_url", "https://gamebox.example/download/gamebox.apk",
                "tips", json("game_box_game_forum_msg", "游戏论坛在游戏盒里，下载后即可进入"),
                "download", json("title", "下载游戏盒", "buttons", new JSONArray()
                        .put(json("name", "立即下载")).put(json("name", "以后再说"))))));
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "1002");

        OperateCenter.getInstance().showGameForum(activity);
        // No page is started; the download dialog takes its place.
        assertNull(BoxApps.started(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        assertTrue(dialog.isShowing());
        assertEquals("下载游戏盒", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals("立即下载", text(dialog, "m4399_id_tv_positive"));
        assertEquals("以后再说", text(dialog, "m4399_id_tv_negative"));
        // The dialog's content area is visible, not only its title and buttons.
        assertEquals(View.VISIBLE, dialog.findViewById(Res.id("m4399_ope_box_download_dialog_content")).getVisibility());
        // The page's wording is what the offer says.
        assertEquals("游戏论坛在游戏盒里，下载后即可进入", GameBoxDownloader.getConfig().downloadDialog.tips);

        // The negative button closes the dialog.
        dialog.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theGameMallOpensThroughTheStoreTheGameHandsIn() throws Exception {
        final int[] opened = {0};
        BoxApps.Result result = new BoxApps.Result();
        // With no store set, useGameMall answers 3 and calls nothing.
        OperateCenter.getInstance().setGameStore(null);
        OperateCenter.getInstance().useGameMall(result);
        assertEquals(3, (int) result.code);

        // The store is called once and the result becomes 0. It is set to null again at the end so
        // that later calls on the same OperateCenter instance find no store.
        OperateCenter.getInstance().setGameStore(() -> opened[0]++);
        OperateCenter.getInstance().useGameMall(result);
        assertEquals(1, opened[0]);
        assertEquals(0, (int) result.code);
        OperateCenter.getInstance().setGameStore(null);
    }

    @Test
    public void theOtherInitsTellTheirListenerWhenInitEnds() throws Exception {
        Activity activity = TestSdk.activity();
        final int[] told = {0};
        // AdGame.init tells its listener exactly once, and AdGame reports the same version as
        // OperateCenter.
        AdGame.init(activity, TestSdk.config(activity), () -> told[0]++);
        TestSdk.await(() -> told[0] > 0);
        assertEquals(1, told[0]);
        assertEquals(OperateCenter.getVersion(), AdGame.getVersion());

        try {
            // A null listener must make this throw IllegalArgumentException; returning normally
            // fails the test.
            M4399GameBoxClient.init(activity, TestSdk.config(activity), null);
            throw new AssertionError("a null listener is refused");
        } catch (IllegalArgumentException expected) {
            // before any setup
        }
    }

    /**
     * Every detail tab opens the same gamedetail/activity route with the game id; only the tab
     * extra differs.
     */
    private static void assertDetailTab(Activity activity, int gameId, int tab) {
        Intent intent = BoxApps.started(activity);
        assertEquals("gamedetail/activity", intent.getStringExtra("routerUrl"));
        assertEquals(gameId, intent.getIntExtra("game_id", -1));
        assertEquals(tab, intent.getIntExtra("com.m4399.gamecenter.tab.current.item", -1));
    }

    /**
     * Reads a dialog view's text by its resource name, looked up through Res.id.
     */
    static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }
}
