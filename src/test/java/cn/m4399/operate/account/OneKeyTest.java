/*
 * Drives the SDK's login call from the game activity with a faked SIM, then checks which account
 * both the listener and the SDK's user model end up holding. Tests set the SIM's operator and
 * number through Robolectric's telephony shadow and seed the back end's accounts where needed.
 * They then call login and read the back end's call log for the carrier route used. setUp must run
 * first: it inits the SDK and turns one-key login on, which the last test turns off to reach the
 * web page instead.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;

/**
 * One-key login through each carrier's SDK (stand-ins): the SIM's number is pre-logged in, the auth page gives its
 * token, and the back end trades it for the account of that number.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {
    /**
     * The SIM number used throughout; a number with no account gets a new one named "m" plus this
     * number.
     */
    private static final String PHONE = "13800138000";
    private Backend backend;
    private Activity game;
    private AccountRoutes.Accounts accounts;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        game = TestSdk.activity();
        Pages.init(game);
        accounts = AccountRoutes.of(backend);
        // On for every test here; the fallback test switches it off midway.
        accounts.oneKey = true;
    }

    private void sim(String operator, String number) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the phone-state permission before the number is set, so the SDK can read the
        // SIM's line number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    private void assertLoggedInAs(Pages.Told told, String name) throws Exception {
        // Waits for the listener's first call, then checks the user twice: as told to the game and
        // as stored in the SDK's user model.
        TestSdk.await(() -> told.calls > 0);
        assertTrue(told.success);
        assertEquals(name, told.user.getName());
        assertEquals(name, ProviderHub.getInstance().getUserModel().name);
    }

    @Test
    public void chinaMobileTokenLogsTheNumbersAccountIn() throws Exception {
        sim("46000", PHONE);
        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);

        // A number without an account gets a new one.
        assertLoggedInAs(told, "m" + PHONE);
        // The token was traded on the cm-login route, which sends its carrier as service=mobile.
        assertEquals("mobile", backend.last("/onekey/sdk/android/v2.0/cm-login.html").param("service"));
    }

    @Test
    public void chinaTelecomTokenLogsTheNumbersAccountIn() throws Exception {
        sim("46003", PHONE);
        // Binding the number to carol first makes the token log into her account rather than a new
        // one.
        accounts.bind(accounts.user("carol", "pw"), PHONE);
        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);

        assertLoggedInAs(told, "carol");
        assertEquals("telecom", backend.last("/onekey/sdk/android/v2.0/ct-login.html").param("service"));
    }

    @Test
    public void chinaUnicomLoginPageGivesTheTokenThatLogsIn() throws Exception {
        sim("46001", PHONE);
        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);

        Activity page = Pages.next(game);
        // The auth page shows the number masked: 13800138000 keeps its first three and last four
        // digits, giving 138****8000.
        assertEquals("138****8000", ((android.widget.TextView) page.findViewById(Res.id("ct_account_insensitive_phone"))).getText().toString());
        page.findViewById(Res.id("ct_account_login_btn")).performClick();
        assertLoggedInAs(told, "m" + PHONE);
    }

    @Test
    public void aNumberWithSeveralAccountsLetsTheUserPickOne() throws Exception {
        sim("46000", PHONE);
        accounts.bind(accounts.user("carol", "pw"), PHONE);
        accounts.bind(accounts.user("dave", "pw"), PHONE);
        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);

        // Two accounts on one number bring up a picker dialog; row 1 is expected to be dave, the
        // second one bound.
        ListView list = (ListView) Pages.dialogWith("m4399_ope_id_lv").findViewById(Res.id("m4399_ope_id_lv"));
        list.getAdapter().getView(1, null, list).findViewById(Res.id("m4399_ope_id_tv_login")).performClick();
        assertLoggedInAs(told, "dave");
        // The chosen account goes back on the same route as its username.
        assertEquals("dave", backend.last("/onekey/sdk/android/v2.0/cm-login.html").param("username"));
    }

    @Test
    public void withoutTheSimsNumberOrWithOneKeyOffTheWebPageIsUsed() throws Exception {
        // An empty line number skips the one-key try, and the SDK opens the web login page.
        sim("46000", "");
        OperateCenter.getInstance().login(game, new Pages.Told());
        assertTrue(Pages.loadedUrl(Pages.next(game)).startsWith(AccountRoutes.LOGIN_PAGE));

        sim("46000", PHONE);
        // With a number present but one-key off at the back end, the web page opens all the same.
        accounts.oneKey = false;
        OperateCenter.getInstance().login(game, new Pages.Told());
        assertTrue(Pages.loadedUrl(Pages.next(game)).startsWith(AccountRoutes.LOGIN_PAGE));
    }
}
