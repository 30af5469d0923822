/*
 * Robolectric tests of the comment prompt. A logged-in player calls OperateCenter.comment, which
 * asks the back end's comment route and shows a CommentDialog unless the player has already
 * commented. The first test installs a fake game box and follows the dialog's top button into
 * OperateActivity, which opens the box's router. It then marks the uid as commented and returns a
 * result, and the prompt closes with a toast. The second test marks the uid first and expects a
 * toast only, with no dialog and no call to the comment route.
 */
package cn.m4399.operate.main.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Button;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.MainRoutes;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * Fetched anew before each test; the tests read the requests it logged through last() and
     * change its list of commented users.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    /** The game box, able to open the game's comments. */
    private static void installGameBox(Activity activity) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0.0";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(activity.getPackageManager()).installPackage(box);
        // The router activity has to answer the ROUTER action for the SDK to find the box.
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Router");
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        // Android resolves an implicit activity intent only to filters that carry
        // CATEGORY_DEFAULT, so without this category the router would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(router);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(router, filter);
    }

    /**
     * Finds the view by resource name through Res.id and casts it to Button; a missing id throws a
     * NullPointerException.
     */
    private static String text(Dialog dialog, String id) {
        return ((Button) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void commentShowsTheServersPromptAndACommentMadeInTheGameBoxClosesIt() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "5001");
        installGameBox(game);
        OperateCenter.getInstance().comment(game);
        // comment() reaches the network before it shows anything, so the test polls until the
        // newest dialog is a CommentDialog.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof CommentDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // last() returns the most recent request to that path, here the one the prompt made, with
        // type=1.
        assertEquals("1", backend.last("/openapiv2/comment.html").param("type"));
        assertEquals("去评论", text(dialog, "m4399_ope_id_btn_top"));
        assertEquals("不再提示", text(dialog, "m4399_ope_id_btn_negative"));
        assertEquals("下次再说", text(dialog, "m4399_ope_id_btn_positive"));

        // Robolectric only records the activity the click starts, so the test builds the host from
        // that intent itself to run its setup.
        dialog.findViewById(Res.id("m4399_ope_id_btn_top")).performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // The host opens the box's router for a result, asking for the detail route for this uid.
        Intent router = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("gamedetail/activity", router.getStringExtra("routerUrl"));
        assertEquals("5001", router.getStringExtra("uid"));

        // The player comments in the game box and comes back: the check finds the comment, the prompt closes.
        MainRoutes.commented(backend).add("5001");
        // Delivering RESULT_OK to the host triggers the recheck; the uid was added to the
        // commented list just before, so the check finds the comment.
        shadowOf(host).receiveResult(router, Activity.RESULT_OK, null);
        TestSdk.await(() -> !dialog.isShowing());
        assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());
        // After the thank-you toast the host finishes itself.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aUserWhoCommentedIsToldSoAndGetsNoPrompt() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "5002");
        MainRoutes.commented(backend).add("5002");
        // Kept so that the final check can tell a newly shown dialog from whatever was already on
        // record.
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCenter.getInstance().comment(game);
        // The commented state is also learned asynchronously, so the toast is awaited rather than
        // read at once.
        TestSdk.await(() -> "您已经评论过了".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);
        // A null here shows that the comment route was never called for a player who has already
        // commented.
        assertTrue(backend.last("/openapiv2/comment.html") == null);
        assertFalse(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }
}
