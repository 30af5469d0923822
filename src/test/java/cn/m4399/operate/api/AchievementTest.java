/*
 * Exercises the achievement API against the stub back end. `setUp` logs user 1001 in and gives
 * `Achievement` the stub's public key. It then defines two achievements on the back end: first-win
 * needs 3 steps and collector needs 10. A role must be set up with `initRole` before its progress
 * can change. `update` runs one change for server s1 and blocks for its outcome, and code 0 means
 * success. The tests follow progress through the three update modes to the lists, then look at
 * refusals made before any request and those the server returns.
 */
package cn.m4399.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.Backend;
import stubs.backend.ServicesRoutes;

/**
 * Achievements through api/Achievement. The manager remembers the roles it initialised for the whole process, so
 * each test uses roles of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        // Achievements need a logged-in user; if init fails here, every later code would mislead.
        assertTrue(TestSdk.initWithUser(TestSdk.activity(), "1001").success);
        Achievement.init(ServicesRoutes.publicKey());
        // The last argument is the number of steps that reaches the achievement.
        ServicesRoutes.defineAchievement(backend, TestSdk.GAME_KEY, "first-win", "首胜", 3);
        ServicesRoutes.defineAchievement(backend, TestSdk.GAME_KEY, "collector", "收藏家", 10);
    }

    /**
     * Every update goes to server s1; `await` blocks until the listener has answered and returns
     * the same outcome.
     */
    private static Outcome<Void> update(String role, Achievement.UpdateMode mode, String id, int value) throws Exception {
        Outcome<Void> update = new Outcome<>();
        Achievement.updateAchievement("s1", role, mode, id, value, update);
        return update.await();
    }

    /**
     * Counts every request to a path, where `backend.last` only gives the latest one.
     */
    private int sent(String path) {
        int n = 0;
        for (Backend.Call call : backend.calls) {
            n += call.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    /**
     * Fails the test outright when the id is missing, instead of returning null.
     */
    private static AchievementDetail find(List<AchievementDetail> list, String id) {
        for (AchievementDetail detail : list) {
            if (detail.id.equals(id)) {
                return detail;
            }
        }
        throw new AssertionError(id + " not listed");
    }

    @Test
    public void reachedAchievementIsListedReached() throws Exception {
        Outcome<Void> init = new Outcome<>();
        Achievement.initRole("s1", "hero", init);
        assertEquals(0, init.await().code);
        // `initRole`'s success is what makes the role count as set up.
        assertTrue(Achievement.isRoleInit("s1", "hero"));

        // Two additions of 1 give 2 steps of 3, so the achievement is not reached yet.
        assertEquals(0, update("hero", Achievement.UpdateMode.UPDATE_ADD, "first-win", 1).code);
        assertEquals(0, update("hero", Achievement.UpdateMode.UPDATE_ADD, "first-win", 1).code);
        Outcome<List<AchievementDetail>> list = new Outcome<>();
        Achievement.getAchievementList("s1", "hero", list);
        AchievementDetail firstWin = find(list.await().data, "first-win");
        assertEquals("首胜", firstWin.name);
        assertEquals(3, firstWin.totalStepCounted);
        assertEquals("2", firstWin.personalAchieve.currentSteps);
        // An achieveTime of "0" means not reached.
        assertEquals("0", firstWin.personalAchieve.achieveTime);
        // The role has never changed collector, so it shows no personal progress at all.
        assertNull(find(list.data, "collector").personalAchieve);

        // Set to 5, then the larger of 5 and 4: 5 of 3, reached.
        assertEquals(0, update("hero", Achievement.UpdateMode.UPDATE_SET, "first-win", 5).code);
        assertEquals(0, update("hero", Achievement.UpdateMode.UPDATE_MAX, "first-win", 4).code);
        list = new Outcome<>();
        Achievement.getAchievementList("s1", "hero", list);
        firstWin = find(list.await().data, "first-win");
        assertEquals("5", firstWin.personalAchieve.currentSteps);
        assertNotEquals("0", firstWin.personalAchieve.achieveTime);
        // Only this role has progress on first-win, so 1 of 1 has completed it.
        assertEquals(1, firstWin.rarityStatistics.countAll);
        assertEquals(1, firstWin.rarityStatistics.countCompleted);

        // The game's list has every achievement and no role's progress.
        Outcome<List<AchievementDetail>> game = new Outcome<>();
        Achievement.getGameAchievement(game);
        assertEquals(2, game.await().data.size());
        // The game's list carries rarity but no role's progress.
        assertNull(find(game.data, "first-win").personalAchieve);
        assertEquals(1, find(game.data, "first-win").rarityStatistics.countCompleted);
    }

    @Test
    public void rulesBeforeTheServerAndItsFailures() throws Exception {
        // A role that was never initialised.
        assertFalse(Achievement.isRoleInit("s1", "stranger"));
        // Code 3 is the SDK's own refusal, returned before any request.
        assertEquals(3, update("stranger", Achievement.UpdateMode.UPDATE_ADD, "first-win", 1).code);
        // No grow-steps request was made, which shows the refusal happened in the SDK.
        assertNull(backend.last("/achievement/grow-steps"));

        Outcome<Void> init = new Outcome<>();
        Achievement.initRole("s1", "rogue", init);
        assertEquals(0, init.await().code);
        // The server knows no such achievement: its code comes through.
        assertEquals(404, update("rogue", Achievement.UpdateMode.UPDATE_ADD, "no-such", 1).code);
        // An empty id is refused by make and reach before anything is sent.
        assertEquals(3, update("rogue", Achievement.UpdateMode.UPDATE_SET, "", 1).code);
        assertEquals(3, update("rogue", Achievement.UpdateMode.UPDATE_MAX, "", 1).code);
        // No make-steps request was recorded.
        assertNull(backend.last("/achievement/make-steps"));

        // Empty role, no user, SDK not initialised.
        Outcome<Void> empty = new Outcome<>();
        Achievement.initRole("s1", "", empty);
        assertEquals(3, empty.await().code);
        // An empty `UserModel` stands for no logged-in user.
        ProviderHub.getInstance().saveUser(new UserModel());
        assertEquals(3, update("rogue", Achievement.UpdateMode.UPDATE_ADD, "first-win", 1).code);
        // The one grow-steps request is the 404 one; the logged-out update sent none.
        assertEquals(1, sent("/achievement/grow-steps"));
        // After this call the SDK reports that it is not initialised, as the next call shows.
        TestSdk.backend();
        Outcome<Void> uninitialised = new Outcome<>();
        Achievement.initRole("s1", "rogue2", uninitialised);
        assertEquals(3, uninitialised.await().code);
        assertTrue(uninitialised.message.endsWith("not initialized"));
    }
}
