/*
 * Drives gift and activity codes through OperateCenter and the ExclusiveAgent wrappers, then reads
 * each answer from a BoxApps.Result once its code is filled in. The first test redeems a code,
 * repeats it, and tries a missing one after a full init with a user. The second calls the wrappers
 * before and after ExclusiveAgent.init, then checks which game box pages they open. The use helper
 * polls result.code, so every assertion reads a finished answer and never a result that is still
 * empty.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/**
 * Gift and activity codes, from OperateCenter and from the exclusive edition's wrappers (ExclusiveAgent), which
 * work only once ExclusiveAgent.init has ended with the provider switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Kept so the tests can read back the parameters of the last request sent to a given path.
        backend = TestSdk.backend();
    }

    @Test
    public void giftAndActivityCodesAreCheckedByTheBackEndAndTheListenerTold() throws Exception {
        TestSdk.initWithUser(TestSdk.activity(), "2001");

        // The code reaches the backend exactly as given, which the read of the code parameter
        // confirms.
        BoxApps.Result result = use(true, "GIFT2024", "role-1");
        assertEquals(0, (int) result.code);
        assertEquals("礼包已发放给角色 role-1", result.message);
        assertEquals("GIFT2024", backend.last("/openapiv2/dujiaGiftCode-check.html").param("code"));
        // A code is good once.
        result = use(true, "gift2024", "role-1");
        assertEquals(409, (int) result.code);
        assertEquals("礼包码已使用", result.message);

        // Activity codes are checked apart from gift codes: the code already used as a gift is
        // accepted here with 0.
        result = use(false, "GIFT2024", "role-1");
        assertEquals(0, (int) result.code);
        assertEquals("活动已发放给角色 role-1", result.message);
        result = use(false, "no such code", "role-1");
        assertEquals(404, (int) result.code);
    }

    @Test
    public void theExclusiveEditionsWrappersWorkOnlyAfterItsInit() throws Exception {
        Activity activity = TestSdk.activity();
        BoxApps.Result early = new BoxApps.Result();
        // This call comes before init. The asserts after init show that early.code stays null and
        // no code check reached the backend, so the call is dropped and not held until later.
        ExclusiveAgent.useGiftCode("EARLY001", "role-2", early);
        assertFalse(ExclusiveAgent.isGiftEnabled());
        assertFalse(ExclusiveAgent.isGameHubEnabled());

        BoxApps.keepUser(activity, TestSdk.user("2002"));
        final boolean[] inited = {false};
        ExclusiveAgent.init(activity, TestSdk.config(activity), () -> inited[0] = true);
        // Waits both for the init listener and for SdkEntry to report that it is inited.
        TestSdk.await(() -> inited[0] && SdkEntry.isInited());
        assertNull(early.code);
        assertNull(backend.last("/openapiv2/dujiaGiftCode-check.html"));
        // The launch event arrives after init has finished, so the test polls for it before
        // reading its mark and game_key.
        TestSdk.await(() -> backend.last("/c.jpg") != null);
        assertEquals("APP_DID_FINISH_LAUNCHING", backend.last("/c.jpg").param("mark"));
        assertEquals(TestSdk.GAME_KEY, backend.last("/c.jpg").param("game_key"));

        final BoxApps.Result gift = new BoxApps.Result();
        ExclusiveAgent.useGiftCode("EXCL0001", "role-2", gift);
        TestSdk.await(() -> gift.code != null);
        assertEquals(0, (int) gift.code);
        final BoxApps.Result activityCode = new BoxApps.Result();
        // An empty role is answered with 400.
        ExclusiveAgent.useActivityCode("EXCL0001", "", activityCode);
        TestSdk.await(() -> activityCode.code != null);
        assertEquals(400, (int) activityCode.code);

        // Gifts and activities are shown in the game box: reachable with the entry on, ready once it is installed.
        assertTrue(ExclusiveAgent.isGiftEnabled());
        assertTrue(ExclusiveAgent.isActivityEnabled());
        assertFalse(ExclusiveAgent.isHasGift());
        // isGiftEnabled was already true, but isHasGift becomes true only once a game box is
        // installed.
        BoxApps.installGameBox("7.0");
        assertTrue(ExclusiveAgent.isHasGift());
        assertTrue(ExclusiveAgent.isHasActivity());
        ExclusiveAgent.openGiftDetailById(activity, "31");
        Intent intent = BoxApps.started(activity);
        assertEquals("gift/detail", intent.getStringExtra("routerUrl"));
        assertEquals(31, intent.getIntExtra("intent.extra.gift.id", -1));
        ExclusiveAgent.openActivityDetailById(activity, "32");
        assertEquals(32, BoxApps.started(activity).getIntExtra("intent.extra.activity.id", -1));
        ExclusiveAgent.openGameHub(activity);
        intent = BoxApps.started(activity);
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", intent.getAction());
        assertTrue(intent.getStringExtra("intent_external_trace").contains("独家版"));
    }

    /**
     * Sends the code as a gift or an activity code through OperateCenter, then blocks until the
     * listener has filled in result.code.
     */
    private static BoxApps.Result use(boolean gift, String code, String role) throws Exception {
        final BoxApps.Result result = new BoxApps.Result();
        if (gift) {
            OperateCenter.useGiftCode(code, role, result);
        } else {
            OperateCenter.useActivityCode(code, role, result);
        }
        TestSdk.await(() -> result.code != null);
        return result;
    }
}
