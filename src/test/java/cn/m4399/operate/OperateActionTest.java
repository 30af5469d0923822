/*
 * Tests OperateAction: support fetches the operation for a key and reports 0, or 3 with a message
 * when the key is unknown. perform then runs it and returns an int that the tests match to fixed
 * values. Game box operations check the installed box version through
 * ActionLauncher.compareVersion and fall back to a toast. startWechat and startWeibo answer 3 when
 * the app is missing; otherwise they jump to it and fill in their result only once the game
 * activity stops.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OperateActionTest {

    @Before
    public void setUp() throws Exception {
        // Called for its setup only; these tests never read the backend.
        TestSdk.backend();
    }

    @Test
    public void anOperationFetchedByItsKeyIsPerformed() throws Exception {
        TestSdk.init(TestSdk.activity());

        BoxApps.Result result = support("toast_欢迎回到游戏");
        assertEquals(0, (int) result.code);
        assertEquals(36, OperateAction.perform("toast_欢迎回到游戏"));
        assertEquals("欢迎回到游戏", ShadowToast.getTextOfLatestToast());
        // Only the operation fetched last is performed.
        assertEquals(37, OperateAction.perform("toast_别的"));

        result = support("unknown");
        assertEquals(3, (int) result.code);
        assertEquals("没有这项运营配置", result.message);
    }

    @Test
    public void aGameBoxOperationNeedsTheBoxAtItsVersionElseFallsBack() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "4002");
        // The box operation is fetched first, since perform acts on the key fetched last.
        support("box_gift/list");

        // No game box, then one older than the operation asks for: the fallback toast.
        assertEquals(36, OperateAction.perform("box_gift/list", new Intent().putExtra("from", "game")));
        assertEquals("请先安装游戏盒", ShadowToast.getTextOfLatestToast());
        assertNull(BoxApps.started(activity));
        // 5.9.9 is still too old for this operation, while 6.0.1 below is new enough.
        BoxApps.installGameBox("5.9.9");
        assertEquals(36, OperateAction.perform("box_gift/list"));
        assertNull(BoxApps.started(activity));

        BoxApps.installGameBox("6.0.1");
        // The extra from the passed Intent is copied into the router Intent sent to the game box,
        // along with the uid.
        assertEquals(31, OperateAction.perform("box_gift/list", new Intent().putExtra("from", "game")));
        Intent intent = BoxApps.started(activity);
        assertEquals(BoxApps.ROUTER, intent.getAction());
        assertEquals(BoxApps.GAME_BOX, intent.getPackage());
        assertEquals("gift/list", intent.getStringExtra("routerUrl"));
        assertEquals("4002", intent.getStringExtra("uid"));
        assertEquals("game", intent.getStringExtra("from"));

        // The box's version against the one asked for, part by part.
        assertEquals(-1, ActionLauncher.compareVersion("5.9", "5.9.1.2"));
        assertEquals(0, ActionLauncher.compareVersion("5.9.0", "5.9"));
        assertEquals(1, ActionLauncher.compareVersion("5.10", "5.9.3"));
        assertEquals(1, ActionLauncher.compareVersion("5.9.0.1", "5.9"));
        assertEquals(1, ActionLauncher.compareVersion("1.0", ""));
    }

    @Test
    public void wechatAndWeiboOpenWhenInstalledAndTellTheJumpResult() throws Exception {
        ActivityController<Activity> controller = BoxApps.game();
        Activity activity = controller.get();
        TestSdk.init(activity);

        BoxApps.Result wechat = new BoxApps.Result();
        OperateAction.startWechat(activity, "m4399game", wechat);
        assertEquals(3, (int) wechat.code);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        BoxApps.Result weibo = new BoxApps.Result();
        OperateAction.startWeibo(activity, "5012", weibo);
        assertEquals(3, (int) weibo.code);

        BoxApps.install("com.tencent.mm", "8.0");
        BoxApps.install("com.sina.weibo", "13.0");
        wechat = new BoxApps.Result();
        OperateAction.startWechat(activity, "m4399game", wechat);
        // The given id is copied to the clipboard first. The app is started only after a delay, so
        // nothing has started until the 1000 ms idle.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m4399game", clipboard.getText().toString());
        assertNull(BoxApps.started(activity));
        BoxApps.idleFor(1000);
        Intent intent = BoxApps.started(activity);
        assertEquals("com.tencent.mm.ui.LauncherUI", intent.getComponent().getClassName());
        // The result stays null after the jump and becomes 0 only when the game activity stops.
        assertNull(wechat.code);
        controller.pause().stop();
        assertEquals(0, (int) wechat.code);
        // Restarting brings the game activity back to the foreground for the second jump, whose
        // result also arrives on stop.
        controller.restart().resume();

        weibo = new BoxApps.Result();
        OperateAction.startWeibo(activity, "5012", weibo);
        assertEquals("sinaweibo://userinfo?uid=5012", BoxApps.started(activity).getDataString());
        controller.pause().stop();
        assertEquals("success", weibo.message);
    }

    /**
     * Fetches the operation for key and blocks until support has filled in result.code.
     */
    private static BoxApps.Result support(String key) throws Exception {
        final BoxApps.Result result = new BoxApps.Result();
        OperateAction.support(key, result);
        TestSdk.await(() -> result.code != null);
        return result;
    }
}
