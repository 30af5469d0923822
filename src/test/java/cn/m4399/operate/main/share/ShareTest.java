/*
 * Robolectric tests of the share sheet. openSheet logs a player in, installs a fake game box with
 * a SHARE activity and calls OperateCenter.share. It then builds the OperateActivity the game was
 * asked to start and checks that it hosts a ShareDialogFragment. The first test reads the channel
 * labels of both grids, taps the first box channel and checks the extras of the SHARE intent. It
 * then taps the second external channel on a device without that app installed. The second test
 * taps the first external item, which makes a picture. It lets the main looper's clock run until
 * the grids switch to picture channels, then checks that saving fails until WRITE_EXTERNAL_STORAGE
 * is granted.
 */
package cn.m4399.operate.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() throws Exception {
        // Called for its effect of giving each test a back end; the object itself is not needed
        // because no test here reads or changes routes.
        TestSdk.backend();
    }

    /** The game box, able to share. */
    private static void installGameBox(Activity activity) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0.0";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(activity.getPackageManager()).installPackage(box);
        // The SHARE action with the default category is what the sheet's box channels resolve to;
        // without the filter no activity would match.
        ComponentName share = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.SHARE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /**
     * getView with a null convertView builds a fresh item, so labels can be read even for
     * positions the grid has not laid out; the position must be below getCount().
     */
    private static String name(GridView grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(Res.id("m4399_ope_share_item_tv"))).getText().toString();
    }

    /** A logged-in player with the game box opens the share sheet; the host activity is returned. */
    private static OperateActivity openSheet() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "4001");
        installGameBox(game);
        OperateCenter.getInstance().share(game);
        // The host is started only after asynchronous work, so the test peeks without consuming
        // the intent, then takes it with getNextStartedActivity.
        TestSdk.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume so the fragment is attached to
        // m4399_ope_fragment_container before it is looked up.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(Res.id("m4399_ope_fragment_container"));
        assertTrue(fragment instanceof ShareDialogFragment);
        return host;
    }

    @Test
    public void shareOpensTheServersChannelsAndHandsTheChosenOneToTheGameBox() throws Exception {
        OperateActivity host = openSheet();
        View sheet = host.getWindow().getDecorView();
        // The title embeds TestSdk.GAME_KEY between the two fixed parts.
        assertEquals("分享游戏" + TestSdk.GAME_KEY + "给好友",
                ((TextView) sheet.findViewById(Res.id("m4399_ope_id_tv_share_title"))).getText().toString());
        GridView box = sheet.findViewById(Res.id("m4399_ope_id_gv_share_internal"));
        GridView others = sheet.findViewById(Res.id("m4399_ope_id_gv_share_external"));
        // The detail channels are shown while no picture is made.
        assertEquals(3, box.getAdapter().getCount());
        assertEquals("私信", name(box, 2));
        // Joining the three labels into one string makes a failure show the whole order at once.
        assertEquals("[生成图片, QQ, 微信]", "[" + name(others, 0) + ", " + name(others, 1) + ", " + name(others, 2) + "]");

        // Only the position reaches the click listener; the first box channel starts the SHARE
        // intent for a result from the host.
        box.performItemClick(box.getChildAt(0), 0, 0);
        Intent shared = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.SHARE", shared.getAction());
        assertEquals("feed", shared.getStringExtra("to_channel"));
        assertEquals("game", shared.getStringExtra("content_type"));
        assertEquals("4001", shared.getStringExtra("uid"));
        // The uid goes both as its own extra and inside the shareData JSON, so the test checks
        // both places.
        assertEquals("4001", new JSONObject(shared.getStringExtra("shareData")).getString("uid"));

        // Without QQ the QQ channel goes no further than the server's word for it.
        others.performItemClick(others.getChildAt(1), 1, 1);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMadePictureBringsThePictureChannelsAndIsSavedWithThePermission() throws Exception {
        View sheet = openSheet().getWindow().getDecorView();
        GridView box = sheet.findViewById(Res.id("m4399_ope_id_gv_share_internal"));
        GridView others = sheet.findViewById(Res.id("m4399_ope_id_gv_share_external"));
        // A null view is enough because the listener reacts to the position; position 0 is the
        // picture-making item.
        others.performItemClick(null, 0, 0);
        // The image loader hands out the pictures that arrive together after 100 ms.
        TestSdk.await(() -> {
            // Each round moves the main looper's clock 100 ms, so the image loader's delayed
            // delivery comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "保存".equals(name(others, 0));
        });
        // Once a picture exists, the box grid shows different channels as well.
        assertEquals("[动态, 群组, 私信]", "[" + name(box, 0) + ", " + name(box, 1) + ", " + name(box, 2) + "]");
        assertEquals("QQ", name(others, 1));

        // The first external item now saves the picture; with no storage permission the save ends
        // in the failure toast.
        others.performItemClick(null, 0, 0);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        // Granting the permission on the application's shadow is what lets the same click succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        others.performItemClick(null, 0, 0);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }
}
