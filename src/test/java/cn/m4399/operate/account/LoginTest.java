/*
 * Follows the login lifecycle through OperateCenter: a login by the web page, a switch of account,
 * a switch made with an agreement, logout, cancelled and refused logins, a pending agreement, and
 * a kept login that the server later ends. Each test resets the back end and the SDK with
 * TestSdk.backend(), makes a launcher activity, and keeps the global listener that Pages.init
 * returns. A login is driven by taking the page the game started, navigating it to the login
 * form's result, and waiting for the listener passed to the call. The asserts then read
 * ProviderHub's user model, OperateCenter and the calls the back end recorded.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Backend backend;
    private Activity game;
    /**
     * Records what the game's global listener heard: the user switched to, and whether and how
     * often a logout came.
     */
    private Pages.Global global;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        game = TestSdk.activity();
        global = Pages.init(game);
    }

    @Test
    public void loginThroughTheWebPageStoresTheUserAndTellsTheGame() throws Exception {
        Pages.Told told = Pages.login(game, "alice");

        AccountRoutes.User alice = AccountRoutes.of(backend).user("alice", "pw-alice");
        assertTrue(told.success);
        assertEquals(16, told.code);
        assertEquals(alice.uid, told.user.getUid());
        assertEquals("alice", told.user.getName());
        assertEquals(alice.uid, ProviderHub.getInstance().getUserModel().uid);
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(alice.uid, OperateCenter.getInstance().getCurrentAccount().getUid());
    }

    @Test
    public void switchAccountLogsTheOtherUserInAndTellsTheGlobalListener() throws Exception {
        Pages.login(game, "alice");
        // The state of alice's session; the back end forgets it once the switch logs her out.
        String alice = ProviderHub.getInstance().getUserModel().state;

        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().switchAccount(game, told);
        Activity page = Pages.next(game);
        // The page is offered the names logged in before on this device.
        assertTrue(Pages.loadedUrl(page).contains("usernames=alice"));
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "bob", "pw-bob"));
        TestSdk.await(() -> told.calls > 0);

        assertTrue(told.success);
        assertEquals("bob", told.user.getName());
        assertEquals("bob", global.switched.getName());
        assertEquals("bob", ProviderHub.getInstance().getUserModel().name);
        // The user switched from is logged out on the server; the new one stays logged in.
        TestSdk.await(() -> backend.user(alice) == null);
        assertNotNull(backend.user(ProviderHub.getInstance().getUserModel().state));
    }

    @Test
    public void theListenerOfASwitchWithAgreementIsNotToldOfLaterLogins() throws Exception {
        Pages.login(game, "alice");
        int[] told = {0, 0};
        // The two counters count the calls of the two listeners passed in, and the switch to bob
        // must call both.
        AccountFacade.loginWithAgreement(game, 25, result -> told[0]++, result -> told[1]++);
        Activity page = Pages.next(game);
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "bob", "pw-bob"));
        TestSdk.await(() -> told[0] > 0 && told[1] > 0);

        // The game's own switch afterwards is no business of that listener.
        Pages.Told switched = new Pages.Told();
        OperateCenter.getInstance().switchAccount(game, switched);
        page = Pages.next(game);
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "carol", "pw-carol"));
        TestSdk.await(() -> switched.calls > 0);
        // settle lets every answer that follows carol's login be handled first, so a late call to
        // the agreement listener would show in told[1] before the check.
        TestSdk.settle();
        assertEquals("carol", switched.user.getName());
        assertEquals(1, told[1]);
    }

    @Test
    public void logoutEndsTheLoginAndTellsTheGame() throws Exception {
        Pages.login(game, "alice");
        // The session state of alice, which logout must send to oauth-out.
        String state = ProviderHub.getInstance().getUserModel().state;

        OperateCenter.getInstance().logout();
        TestSdk.await(() -> global.logouts > 0 && backend.last("/openapiv2/oauth-out.html") != null);

        assertTrue(global.logout);
        assertFalse(OperateCenter.getInstance().isLogin());
        // After logout the current account is still returned, but its uid is empty.
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getUid());
        assertEquals(state, backend.last("/openapiv2/oauth-out.html").param("state"));
    }

    @Test
    public void cancelledOrRejectedLoginTellsFailure() throws Exception {
        Pages.Told cancelled = new Pages.Told();
        OperateCenter.getInstance().login(game, cancelled);
        // Backing out of the login page cancels the login, and the listener gets failure with code
        // 18.
        Pages.next(game).onBackPressed();
        TestSdk.await(() -> cancelled.calls > 0);
        assertFalse(cancelled.success);
        assertEquals(18, cancelled.code);

        // A callback the server did not issue: the server refuses it and the login fails.
        Pages.Told refused = new Pages.Told();
        OperateCenter.getInstance().login(game, refused);
        // Sending the page straight to the callback with a code the back end never issued makes
        // the back end refuse the exchange, so no user is logged in.
        Pages.navigate(Pages.next(game), "https://m.4399api.com/openapi/oauth-callback.html?code=forged");
        TestSdk.await(() -> refused.calls > 0);
        assertFalse(refused.success);
        assertEquals(25, refused.code);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void aPendingAgreementIsAskedFirstAndRefusingItEndsTheLogin() throws Exception {
        // The back end and the SDK's config hold the same protocol value, so login asks for the
        // agreement before it opens any page.
        AccountRoutes.of(backend).protocol = "2";
        ProviderHub.getInstance().getConfigData().protocolInfo.protocol = "2";

        Pages.Told refused = new Pages.Told();
        OperateCenter.getInstance().login(game, refused);
        Pages.dialogWith("m4399_ope_id_msv_read").findViewById(Res.id("m4399_id_tv_negative")).performClick();
        TestSdk.await(() -> refused.calls > 0);
        assertFalse(refused.success);
        assertEquals(24, refused.code);
        // Refusing the agreement ends the login with no page started.
        assertNull(shadowOf(game).getNextStartedActivity());

        OperateCenter.getInstance().login(game, new Pages.Told());
        Pages.dialogWith("m4399_ope_id_msv_read").findViewById(Res.id("m4399_id_tv_positive")).performClick();
        Pages.next(game);
        // Accepting the agreement reports its protocol to protocol-agree, and the page opens.
        assertEquals("2", backend.last("/openapiv2/protocol-agree.html").param("protocol"));
    }

    @Test
    public void aKeptLoginGoesOnWithoutThePageUntilTheServerEndsIt() throws Exception {
        Pages.login(game, "alice");

        Pages.Told again = new Pages.Told();
        // While alice's session is kept, a second login succeeds with her user and starts no page.
        OperateCenter.getInstance().login(game, again);
        TestSdk.await(() -> again.calls > 0);
        assertTrue(again.success);
        assertEquals("alice", again.user.getName());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Once the back end expires alice's session, login opens the login page again, and the
        // listener hears nothing until that page finishes.
        AccountRoutes.of(backend).expire(AccountRoutes.of(backend).user("alice", "pw-alice"));
        Pages.Told expired = new Pages.Told();
        OperateCenter.getInstance().login(game, expired);
        Activity page = Pages.next(game);
        assertTrue(Pages.loadedUrl(page).startsWith(AccountRoutes.LOGIN_PAGE));
        assertEquals(0, expired.calls);
    }
}
