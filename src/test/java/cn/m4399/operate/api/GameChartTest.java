/*
 * Tests the leaderboard calls against the test back end. Each test starts the back end, logs in
 * user 1001 and initialises the chart with the back end's public key. Scores go in through update,
 * which waits until the listener has been told. Rankings are then read back by range and around a
 * role, and the list of boards is fetched. Code 0 marks success and code 3 a server refusal; the
 * second test checks refusals for an unranked role, an empty role id and a logged-out user.
 */
package cn.m4399.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.ServicesRoutes;

/**
 * Rankings through api/GameChart.
 */
@RunWith(RobolectricTestRunner.class)
public class GameChartTest {
    /**
     * Board id used for every write and read; the final check of the board list expects its only
     * entry to carry this id.
     */
    private static final int BOARD = 7;

    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
        assertTrue(TestSdk.initWithUser(TestSdk.activity(), "1001").success);
        // Runs after the login, so each test starts logged in with the chart set up.
        GameChart.init(ServicesRoutes.publicKey());
    }

    /**
     * Writes one score for a role on BOARD under server "s1" and waits for the answer. data is
     * true on success, and the Outcome is returned so callers can also read its code.
     */
    private static Outcome<Boolean> update(String roleId, String name, float score) throws Exception {
        Outcome<Boolean> update = new Outcome<>();
        GameChart.updateByRole(TestSdk.GAME_KEY, BOARD, roleId, name, "s1", score, update);
        return update.await();
    }

    /**
     * Renders items as "rank:roleId" pairs, so ranks 1 and 2 held by r2 and r1 give "1:r2 2:r1".
     * trim drops the trailing space, and an empty list gives an empty string.
     */
    private static String roles(List<ChartItem> items) {
        StringBuilder text = new StringBuilder();
        for (ChartItem item : items) {
            text.append(item.rank).append(':').append(item.roleId).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void scoreUpdateChangesTheRankReadBack() throws Exception {
        assertTrue(update("r1", "甲", 50).data);
        assertTrue(update("r2", "乙", 80).data);
        assertTrue(update("r3", "丙", 20).data);

        Outcome<List<ChartItem>> range = new Outcome<>();
        // Start rank 1 and count 2: with scores 80, 50 and 20, the top two are r2 then r1, and r3
        // is left out.
        GameChart.getChartByRange(TestSdk.GAME_KEY, BOARD, 1, 2, range);
        assertEquals(0, range.await().code);
        assertEquals("1:r2 2:r1", roles(range.data));
        assertEquals("乙", range.data.get(0).roleName);
        assertEquals(80f, range.data.get(0).score, 0f);

        // Raising r3 to 90 reorders the board to r3 90, r2 80, r1 50, so two ranks from the second
        // read 2:r2 3:r1.
        assertTrue(update("r3", "丙", 90).data);
        // Two ranks from the second.
        range = new Outcome<>();
        GameChart.getChartByRange(TestSdk.GAME_KEY, BOARD, 2, 2, range);
        assertEquals("2:r2 3:r1", roles(range.await().data));
        // One rank ahead of r3 and none behind, then none ahead and one behind.
        Outcome<List<ChartItem>> around = new Outcome<>();
        // r1 is third, and asking with 0 then 1 returns it together with the single role ranked
        // above it.
        GameChart.getChartAroundRole(TestSdk.GAME_KEY, BOARD, "r1", 0, 1, around);
        assertEquals("2:r2 3:r1", roles(around.await().data));
        around = new Outcome<>();
        // r3 is now first, and asking with 1 then 0 returns it together with the single role
        // ranked below it.
        GameChart.getChartAroundRole(TestSdk.GAME_KEY, BOARD, "r3", 1, 0, around);
        assertEquals("1:r3 2:r2", roles(around.await().data));

        Outcome<List<ChartDescriptor>> charts = new Outcome<>();
        GameChart.getGameChart(charts);
        assertEquals(1, charts.await().data.size());
        assertEquals(BOARD, charts.data.get(0).id);
    }

    @Test
    public void serverRefusalsAreCodeThree() throws Exception {
        Outcome<List<ChartItem>> around = new Outcome<>();
        // nobody has no score, so the server refuses with code 3 and its message, and data is an
        // empty list rather than null.
        GameChart.getChartAroundRole(TestSdk.GAME_KEY, BOARD, "nobody", 1, 1, around);
        assertEquals(3, around.await().code);
        assertEquals("角色未上榜", around.message);
        assertTrue(around.data.isEmpty());

        // An empty role id is refused the same way, and data is false rather than null.
        Outcome<Boolean> noRole = update("", "无名", 1);
        assertEquals(3, noRole.code);
        assertFalse(noRole.data);

        // Logged out: the server refuses a request without the user's state.
        ProviderHub.getInstance().saveUser(new UserModel());
        assertEquals(3, update("r1", "甲", 1).code);
        // The chart's user now comes from the blank model and has an empty uid.
        assertEquals("", GameChart.getPtUser().uid);
    }
}
