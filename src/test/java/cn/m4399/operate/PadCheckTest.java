package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.flavor.pad.CheckFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import stubs.backend.Backend;
import stubs.backend.GameboxRoutes;

/**
 * The pad edition: a game that M4399GameBoxClient starts checks at init, with the game box, that the user bought it,
 * then has the play time counted.
 */
@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    @Test
    public void initWaitsForTheBoxToConfirmThePurchaseThenCountsThePlayTime() throws Exception {
        // The flag goes into the init config before init, so init runs the purchase check.
        backend.state.put("init.config", json("flags", json("pad_check", true)));
        // 10.2.0 is newer than the 3.8.1 that the check needs: versions compare part by part, as numbers.
        BoxApps.installGameBox("10.2.0");
        Activity game = TestSdk.activity();
        final int[] inited = {0};
        M4399GameBoxClient.init(game, TestSdk.config(game), () -> inited[0]++);
        // The check screen is started asynchronously.
        TestSdk.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent check = BoxApps.started(game);
        assertEquals(CheckFragment.class.getName(), check.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        // Init is held until the check passes, so its listener has not been told.
        assertEquals(0, inited[0]);

        // The check screen is built from the intent that the game started.
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class, check).setup();
        OperateActivity screen = controller.get();
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", ask.intent.getAction());
        assertEquals(game.getPackageName(), ask.intent.getStringExtra("game_package"));

        // Not bought: the purchase step says so.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("result", 2));
        assertEquals(Res.getString(Res.string("m4399_pad_un_purchase")), stepTitle(screen, 2));

        // Back from the box after buying, it is asked again. Bought: the step passes, the check screen closes, init
        // goes on and the play time is counted.
        controller.pause().resume();
        ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", ask.intent.getAction());
        // The report address and uid are given to the play-time counting.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("result", 3)
                .putExtra("report_url", UrlConstants.PLAYTIME_COLLECT_URL).putExtra("uid", "3001"));
        assertEquals(Res.getString(Res.string("m4399_pad_purchased_this_game")), stepTitle(screen, 2));
        // The screen closes after a delay, and 3000 ms of idling covers it.
        BoxApps.idleFor(3000);
        assertTrue(screen.isFinishing());
        TestSdk.await(() -> inited[0] > 0);
        // The play time arrives from another thread, so this polls for up to 20 × 500 ms = 10 s.
        for (int i = 0; i < 20 && !backend.state.containsKey(GameboxRoutes.PLAY_TIME); i++) {
            Thread.sleep(500);
        }
        // The backend keeps the total per uid, and at least 6 must be recorded for 3001.
        assertTrue((int) ((Map<?, ?>) backend.state.get(GameboxRoutes.PLAY_TIME)).get("3001") >= 6);
    }

    /**
     * Reads the title of the step at the given index. Index 2 is the purchase step.
     */
    private static String stepTitle(Activity screen, int index) {
        ViewGroup steps = screen.findViewById(Res.id("m4399_pad_id_ll_item"));
        return ((TextView) steps.getChildAt(index).findViewById(Res.id("m4399_pad_tv_title"))).getText().toString();
    }
}
