/*
 * Covers the ways into a login other than the game's call through the web page: the game box app
 * answering with an activity result, a phone binding the server asks for after a login, the login
 * prompt shown at start, and setServer's check of the server id. Each test resets the back end and
 * the SDK through TestSdk.backend(), makes a launcher activity and runs Pages.init on it. It also
 * keeps the back end's account store, which supplies users, tokens and texted codes. A login is
 * driven by stepping through the activities the SDK starts, feeding them results or page
 * navigations, then waiting for the listener's call.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;

/**
 * The ways into a login besides the game's own call and the page: the game box app, the prompt at start, and what
 * the server asks after a login (binding a phone); the game's server id.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Backend backend;
    private Activity game;
    /**
     * The back end's account store: it gives users by name and password, issues their refresh
     * tokens, and keeps the codes texted to each phone number.
     */
    private AccountRoutes.Accounts accounts;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        game = TestSdk.activity();
        Pages.init(game);
        accounts = AccountRoutes.of(backend);
    }

    @Test
    public void theGameBoxAppAnswersWithATokenThatLogsItsUserInOrCancels() throws Exception {
        // Installing a package under the game box's name and preferring the box in the config
        // sends login through the box app instead of the page.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        ProviderHub.getInstance().getConfigData().gameBox.preferGameBox = true;

        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);
        Activity relay = Pages.next(game);
        // The relay activity asks the box for a result; the request is kept because receiveResult
        // must be handed the same intent.
        ShadowActivity.IntentForResult asked = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", asked.intent.getAction());
        // Robolectric keeps every start in one list too: the game box's is taken off it.
        shadowOf(relay).getNextStartedActivity();
        // The box's answer carries a refresh token the back end issued for erin, her uid and the
        // account type, and the SDK logs her in with it.
        Intent answer = new Intent().putExtra("refresh_token", accounts.refreshToken(accounts.user("erin", "pw")))
                .putExtra("uid", accounts.user("erin", "pw").uid).putExtra("account_type", "4399");
        shadowOf(relay).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        TestSdk.await(() -> told.calls > 0);
        assertTrue(told.success);
        assertEquals("erin", told.user.getName());

        Pages.Told cancelled = new Pages.Told();
        OperateCenter.getInstance().switchAccount(game, cancelled);
        relay = Pages.next(game);
        asked = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.SWITCH_USER", asked.intent.getAction());
        shadowOf(relay).getNextStartedActivity();
        // A cancelled result with no data ends the switch as a failure, and the listener gets code
        // 18.
        shadowOf(relay).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        TestSdk.await(() -> cancelled.calls > 0);
        assertFalse(cancelled.success);
        assertEquals(18, cancelled.code);
    }

    @Test
    public void aPhoneBindingAskedByTheServerOpensAfterTheLoginAndFinishesIt() throws Exception {
        // With bindPhone set, the back end's login answer asks for a phone binding. The binding
        // page opens before the game's listener hears anything.
        accounts.bindPhone = true;
        Pages.Told told = new Pages.Told();
        OperateCenter.getInstance().login(game, told);
        Activity page = Pages.next(game);
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "frank", "pw"));

        ActivityController<? extends Activity> binding = Pages.start(game);
        assertTrue(Pages.loadedUrl(binding.get()).contains("phone.html?isHideTop=1#/oauthPage2"));
        assertEquals(0, told.calls);
        // The player asks for a code, then sends it with the number; the token is the one after '#' (the page's script
        // puts it in the form). The page tells the SDK the phone is bound, through its bridge, and closes.
        String url = Pages.loadedUrl(binding.get());
        // The token is everything after "token=" in the page's url. The post with send=1 asks for
        // a code; the second post sends the code the back end texted to that number.
        String fields = "token=" + url.substring(url.indexOf("token=") + 6) + "&phone=13900139000";
        assertTrue(Pages.post(url, fields + "&send=1").contains("验证码已发送"));
        String bound = Pages.post(url, fields + "&code=" + accounts.texts.get("13900139000"));
        // The page's answer holds its script call to the bridge. Its status and message are read
        // out and passed to the SDK's javascript interface, as the page's script would pass them.
        Matcher call = Pattern.compile("bindPhoneCallback\\.onResult\\((\\d+), \"([^\"]*)\"\\)").matcher(bound);
        assertTrue(call.find());
        Object bridge = shadowOf(Pages.webView(binding.get())).getJavascriptInterface("bindPhoneCallback");
        Method onResult = bridge.getClass().getMethod("onResult", int.class, String.class);
        onResult.invoke(bridge, Integer.parseInt(call.group(1)), call.group(2));
        assertTrue(binding.get().isFinishing());
        binding.pause().stop().destroy();
        // Binding the phone completes the login: the listener reports frank, and the back end has
        // stored the number on his account.
        TestSdk.await(() -> told.calls > 0);
        assertTrue(told.success);
        assertEquals("frank", told.user.getName());
        assertEquals("13900139000", accounts.user("frank", "pw").phone);
    }

    @Test
    public void theLoginPromptAtStartStartsTheLoginAndClosesWithIt() throws Exception {
        // The prompt shown at start is found by a view it contains; its positive button opens the
        // login page, and the prompt closes once that login succeeds.
        Dialog prompt = Pages.dialogWith("m4399_component_tv_message");
        prompt.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        Activity page = Pages.next(game);
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "grace", "pw"));
        TestSdk.await(() -> !prompt.isShowing());
        assertEquals("grace", ProviderHub.getInstance().getUserModel().name);
    }

    @Test
    public void theServerIdIsKeptOnlyWhenItIsUpToTenDigits() throws Exception {
        Pages.login(game, "alice");
        OperateCenter.getInstance().setServer("1001");
        assertEquals("1001", ProviderHub.getInstance().getUserModel().server);
        // None of these replaces the kept id: zero, an id with a letter, and an eleven-digit one.
        for (String rejected : new String[]{"0", "s1", "12345678901"}) {
            OperateCenter.getInstance().setServer(rejected);
            assertEquals("1001", ProviderHub.getInstance().getUserModel().server);
        }
    }
}
