/*
 * Checks the quit flow of the implementation that init loads once the protocol has been accepted:
 * the built-in QuitGame is expected, and its dialog tells the listener true for leaving and false
 * for staying.
 */
package cn.m4399.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {
    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
    }

    /**
     * Waits for a showing dialog other than before; passing the previous dialog keeps a closed one
     * from being returned, and before may be null when no dialog has been shown yet.
     */
    private static Dialog awaitDialog(Dialog before) throws Exception {
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void quitDialogOfTheLoadedImplementationTellsConfirmTrueAndCancelFalse() throws Exception {
        Activity activity = TestSdk.activity();
        // The user agreed to the protocol at an earlier start: init loads the implementation of dll/.
        new AlContext.Options(activity.getApplicationContext());
        SdkPreference.set("key_need_agree", false);
        TestSdk.initWithUser(activity, "3001");
        // Loading finishes asynchronously, so the test waits for the implementation before
        // checking its type.
        TestSdk.await(() -> DLLImplApk.singleton().getImplObject(IOperate.class) != null);
        // No newer implementation is published: the built-in one is loaded.
        assertTrue(DLLImplApk.singleton().getImplObject(IOperate.class) instanceof QuitGame);

        final List<Boolean> told = new ArrayList<>();
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCenter.getInstance().shouldQuitGame(activity, told::add);
        Dialog dialog = awaitDialog(before);
        assertEquals("确定要离开游戏" + TestSdk.GAME_KEY + "吗？",
                ((TextView) dialog.findViewById(Res.id("m4399_ope_quit_dialog_title"))).getText().toString());
        LinearLayout places = dialog.findViewById(Res.id("m4399_ope_id_ll_quit"));
        // The row of places holds five children, the second labelled 礼包.
        assertEquals(5, places.getChildCount());
        assertEquals("礼包", ((TextView) places.getChildAt(1).findViewById(Res.id("m4399_ope_id_tv_quit_ic"))).getText().toString());
        TextView quit = dialog.findViewById(Res.id("m4399_id_tv_negative"));
        assertEquals("狠心离开", quit.getText().toString());
        quit.performClick();
        assertFalse(dialog.isShowing());
        // The listener is told after the dialog has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[true]", told.toString());

        OperateCenter.getInstance().shouldQuitGame(activity, told::add);
        Dialog again = awaitDialog(dialog);
        TextView stay = again.findViewById(Res.id("m4399_id_tv_positive"));
        assertEquals("再玩一会", stay.getText().toString());
        stay.performClick();
        // Staying is told at once with no idle, and told keeps both answers in call order.
        assertEquals("[true, false]", told.toString());
        assertFalse(again.isShowing());
    }
}
