/*
 * Tests the union plug-in that wraps the SDK, with this class acting as the game's login, pay and
 * logout listeners and writing each call into told in order. host builds the plug-in in its host's
 * order: it constructs it, sets the params and listeners, then calls onApplicationCreate; setUp
 * does this with params that carry the test game key. Helpers drive the SDK's own screens: page
 * builds whatever activity the game started, submit posts the login form to the back end and
 * follows the redirect in its answer, and recharge, payPage and pageOpens step through payment.
 * The tests cover login success and failure, a repeated login, params handling, payment, malformed
 * pay data, logout and account switch, exit, and role reporting.
 */
package com.zenteno.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.Res;

import com.zenteno.sdk.union.api.OnLoginListener;
import com.zenteno.sdk.union.api.OnLogoutListener;
import com.zenteno.sdk.union.api.OnPayListener;
import com.zenteno.sdk.union.api.PayInfo;
import com.zenteno.sdk.union.api.RoleInfo;
import com.zenteno.sdk.union.bridge.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;
import stubs.backend.PayRoutes;
import stubs.backend.PluginRoutes;

/**
 * The plug-in as the host union SDK drives it (the host's stand-in), against the stand-in back end; the test is the
 * game, whose listeners the host tells.
 */
@RunWith(RobolectricTestRunner.class)
public class M4399SDKPluginTest implements OnLoginListener, OnPayListener, OnLogoutListener {
    /**
     * Gives JSON such as {"gameKey":"<TestSdk.GAME_KEY>"}.
     */
    private static final String PARAMS = "{\"gameKey\":\"" + TestSdk.GAME_KEY + "\"}";
    private Backend backend;
    private M4399SDKPlugin plugin;
    private Activity game;
    /** What the host's listeners were told, in order. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private UserInfo user;

    @Override
    public void onSuccess(UserInfo user) {
        // The last user given is kept so tests can check its token and compare it with the
        // plug-in's current user.
        this.user = user;
        told.add("login " + user.getUid());
    }

    @Override
    public void onSuccess() {
        told.add("paid");
    }

    @Override
    public void onFailed(String msg) {
        // Login and pay failures both come here, so tests tell them apart only by the message.
        told.add("failed: " + msg);
    }

    @Override
    public void onLogout(String msg) {
        told.add("logout");
    }

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        plugin = host(PARAMS);
        game = TestSdk.activity();
    }

    /** The host starts: it creates its plug-in with its params and the game's listeners, then the app is created. */
    private M4399SDKPlugin host(String params) {
        Application app = RuntimeEnvironment.getApplication();
        M4399SDKPlugin plugin = new M4399SDKPlugin(app);
        plugin.setSDKParams(params);
        plugin.setListeners(this, this, this);
        // Params and listeners are set before onApplicationCreate, matching the host's start-up
        // order.
        plugin.onApplicationCreate(app);
        return plugin;
    }

    @Test
    public void loginInitsTheSdkWithTheHostsKeyAndGivesTheHostTheCheckedUser() throws Exception {
        login("alice");

        // alice's uid is looked up with the same password submit sends, "pw-" followed by the
        // name.
        String uid = AccountRoutes.of(backend).user("alice", "pw-alice").uid;
        String state = ProviderHub.getInstance().getUserModel().state;
        assertEquals("[login " + uid + "]", told.toString());
        // The host receives a token made of "usdk-" and the SDK user model's state.
        assertEquals("usdk-" + state, user.getToken());
        assertEquals(user, plugin.getCurrentUser());
        assertEquals(TestSdk.GAME_KEY, OperateCenter.getInstance().getConfig().getGameKey());
        // The union check request carried the logged-in user's uid.
        assertEquals(uid, backend.last(PluginRoutes.TOKEN_VERIFY).param("uid"));
    }

    @Test
    public void aFailedLoginOrCheckTellsTheHostsFailure() throws Exception {
        // The user leaves the login page.
        plugin.login(game);
        // Backing out of the login page gives the host a login failure.
        page().onBackPressed();
        TestSdk.await(() -> told.size() == 1);
        assertEquals("failed: 登录失败", told.get(0));

        // The login ends on the server (a login elsewhere) before the union server checks it.
        AccountRoutes.Accounts accounts = AccountRoutes.of(backend);
        // The verify route first expires alice's login, then answers as usual, so the check finds
        // the login already ended.
        backend.on(PluginRoutes.TOKEN_VERIFY, call -> {
            accounts.expire(accounts.user("alice", "pw-alice"));
            return PluginRoutes.check(backend, call);
        });
        login("alice");
        // Index 1, since the back-out failure is still at index 0.
        assertEquals("failed: 渠道登录校验失败", told.get(1));

        // The union server does not answer.
        backend.on(PluginRoutes.TOKEN_VERIFY, call -> null);
        told.clear();
        login("alice");
        assertEquals("[failed: 登录失败.]", told.toString());
        assertNull(plugin.getCurrentUser());
    }

    @Test
    public void aSecondLoginDuringInitLogsInOnce() throws Exception {
        plugin.login(game);
        plugin.login(game);
        submit(page(), "alice");
        TestSdk.await(() -> !told.isEmpty());
        // Idling lets any work left from the second login call run before the counts are taken.
        shadowOf(Looper.getMainLooper()).idle();

        // Two login calls give one host callback, one login page and one init request.
        assertEquals(1, told.size());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(1, backend.calls.stream().filter(c -> c.path.equals("/openapiv2/conf-init.html")).count());
    }

    @Test
    public void emptyParamsOrAnotherProcessLeaveTheSdkWithoutAGameKey() throws Exception {
        // The plug-in logs in whatever init gave: the login page opens.
        host("").login(game);
        page();
        assertNull(OperateCenter.getInstance().getConfig().getGameKey());
        JSONObject sent = new JSONObject(backend.last("/openapiv2/conf-init.html").param("data"));
        // The init request's data sends GAME_KEY as JSON null.
        assertTrue(sent.isNull("GAME_KEY"));

        // The host's params are read in the app's main process only.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                game.getPackageName() + ":remote", Process.myPid(), null);
        // The only running process listed has this pid but a ":remote" name, so the plug-in sees
        // itself outside the main process.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        TestSdk.backend();
        host(PARAMS).login(game);
        page();
        assertNull(OperateCenter.getInstance().getConfig().getGameKey());
    }

    @Test
    public void payRechargesTheServersOrderAndTellsTheHostItsResult() throws Exception {
        login("alice");

        // The server pay data gives attach and money as JSON strings; the product's name is shown
        // as the commodity.
        plugin.pay(game, new PayInfo().setServerPayData("{\"attach\":\"u-77\",\"money\":\"6\"}")
                .setProduct("p1", "60钻石"));
        RechargeActivity screen = recharge();
        assertEquals("60钻石", text(screen, "m4399_ope_pay_order_commodity"));
        assertEquals("6", text(screen, "m4399_ope_pay_order_payable_confirm"));
        Backend.Call order = payPage(screen);
        // The order sent to the back end takes pay_money from money and cp_mark from attach.
        assertEquals("6", order.param("pay_money"));
        assertEquals("u-77", order.param("cp_mark"));
        // The user paid on the page.
        String payId = PayManager.getInstance().getPayOrder().getPayId();
        // The order is marked paid on the back end before the page reaches the notify address, so
        // the status shown is success.
        PayRoutes.markPaid(backend, payId);
        pageOpens("https://pay.sdk-vendor.example/sdk_pay_notify.php?ac=display&porder=" + payId);
        TestSdk.await(() -> screen.findViewById(Res.id("m4399_ope_pay_status_subject")) != null);
        assertEquals("充值成功", text(screen, "m4399_ope_pay_status_subject"));
        screen.onBackPressed();
        // Leaving the screen tells the host; "paid" is at index 1 because the login is at index 0.
        TestSdk.await(() -> told.size() == 2);
        assertEquals("paid", told.get(1));

        // Unpaid: the user leaves the pay page.
        plugin.pay(game, new PayInfo().setServerPayData("{\"attach\":\"u-78\",\"money\":\"8\"}"));
        RechargeActivity unpaid = recharge();
        // With no product set, the screen shows a default commodity name.
        assertEquals("游戏充值", text(unpaid, "m4399_ope_pay_order_commodity"));
        payPage(unpaid);
        // Backing out of the pay page brings up a confirmation, and its negative button leaves
        // without paying.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unpaid.onBackPressed();
        TestSdk.await(() -> told.size() == 3);
        assertEquals("failed: 支付失败msg：用户取消了充值", told.get(2));
    }

    @Test
    public void malformedPayDataFailsWithoutARecharge() {
        // The three cases are no data, text that is not JSON, and a money value that is not an
        // integer string; each fails before any recharge screen starts.
        plugin.pay(game, new PayInfo());
        plugin.pay(game, new PayInfo().setServerPayData("u-77"));
        plugin.pay(game, new PayInfo().setServerPayData("{\"attach\":\"u-77\",\"money\":\"6.5\"}"));

        assertEquals("failed: server pay data is null", told.get(0));
        assertTrue(told.get(1), told.get(1).startsWith("failed: Value u-77 of type java.lang.String"));
        // "6.5" fails integer parsing, and the parse error's message is passed on as the failure
        // text.
        assertEquals("failed: For input string: \"6.5\"", told.get(2));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aLogoutOrSwitchInTheSdkLogsTheHostOut() throws Exception {
        login("alice");
        plugin.logout(game);
        TestSdk.await(() -> told.size() == 2);
        assertEquals("logout", told.get(1));
        // After the logout the SDK itself reports no login.
        assertFalse(OperateCenter.getInstance().isLogin());

        // Without a logout listener the host restarts the app; here the user switches account in the SDK.
        login("alice");
        // The logout listener is now null, so a switch in the SDK makes the plug-in record
        // restartApp instead of telling the host.
        plugin.setListeners(this, this, null);
        OperateCenter.getInstance().switchAccount(game, (success, code, user) -> { });
        submit(page(), "bob");
        TestSdk.await(() -> plugin.calls.contains("restartApp"));
        // Three entries: the first login, the logout and the second login; switching to bob added
        // none.
        assertEquals(3, told.size());
    }

    @Test
    public void exitConfirmedInTheQuitDialogFinishesTheActivitiesAndEndsTheProcess() throws Exception {
        // Before the first login the SDK is not started: a logout does nothing, and an exit quits at once.
        plugin.logout(game);
        plugin.exit(game, null, null);
        // Before any login, logout records nothing and exit records both calls at once; calls is
        // then cleared for the second half.
        assertEquals("[finishAllActivity, killProcess]", plugin.calls.toString());
        plugin.calls.clear();

        login("alice");
        Dialog before = ShadowDialog.getLatestDialog();
        plugin.exit(game, null, null);
        // After login, exit waits for a new dialog that contains the quit dialog's title.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_quit_dialog_title")) != null);
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
        // The dialog closes before the SDK answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSdk.await(() -> plugin.calls.contains("killProcess"));
        assertEquals("[finishAllActivity, killProcess]", plugin.calls.toString());
    }

    @Test
    public void reportRoleInfoKeepsTheRoleAndServer() {
        // The second argument is read as the server id and the fourth as the role id.
        plugin.onReportRoleInfo(new RoleInfo("enterServer", "s9", "九区", "r42", "阿狸", "30", "1200"));
        assertEquals("r42", plugin.mCacheRoleId);
        assertEquals("s9", plugin.mCacheServerId);

        // A null report leaves the cached ids as they were, while a report with null fields sets
        // both to "".
        plugin.onReportRoleInfo(null);
        assertEquals("r42", plugin.mCacheRoleId);
        plugin.onReportRoleInfo(new RoleInfo("levelUp", null, null, null, null, null, null));
        assertEquals("", plugin.mCacheRoleId);
        assertEquals("", plugin.mCacheServerId);
    }

    /** The host logs in through its plug-in; the user fills the SDK's login page. */
    private void login(String name) throws Exception {
        // Counting entries first means the wait below works even when told already holds earlier
        // entries.
        int before = told.size();
        plugin.login(game);
        submit(page(), name);
        TestSdk.await(() -> told.size() > before);
    }

    /** The SDK's login page that the game's activity starts, built and shown. */
    private Activity page() throws Exception {
        // A one-element array lets the polling lambda hand back the intent it found.
        Intent[] intent = new Intent[1];
        TestSdk.await(() -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
        // The class comes from the intent's component, so this builds whichever activity the game
        // started.
        return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                .asSubclass(Activity.class), intent[0]).setup().get();
    }

    /** The user fills the page's login form; the page goes where the form's answer leads. */
    private static void submit(Activity page, String name) throws Exception {
        WebView view = page.findViewById(Res.id("m4399_native_webview"));
        // The form is posted to the address the page's web view last loaded, such as
        // "username=alice&password=pw-alice" for alice.
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("username=" + name + "&password=pw-" + name).getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reading stops once read returns no bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
        }
        // The first "url=...\"" in the answer is taken, and that address goes to the web view's
        // client as if the page had navigated there.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(answer.toString("UTF-8"));
        assertTrue(next.find());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next.group(1));
    }

    /** The recharge screen that the game's activity starts. */
    private RechargeActivity recharge() throws Exception {
        Intent[] intent = new Intent[1];
        TestSdk.await(() -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent[0]).setup().get();
        // Idling runs the work the screen posted during setup, so its views are filled in before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The user picks the web pay channel and confirms; the pay page opens. Gives the order the back end made. */
    private Backend.Call payPage(RechargeActivity screen) throws Exception {
        ListView list = screen.findViewById(Res.id("m4399_ope_pay_channel_list"));
        // Every row whose label matches is clicked; the loop does not stop at the first match.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(Res.id("m4399_ope_pay_channel_name"));
            if ("网页支付".equals(name.getText().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The button ignores taps within two seconds of the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(Res.id("m4399_ope_pay_view_confirm_text")).performClick();
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview")) != null);
        // The newest request to the pay API is the order this confirmation created.
        return backend.last(PayRoutes.PAY_API);
    }

    /** The pay page goes to the url, as it does when it is done. */
    private static void pageOpens(String url) {
        WebView page = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Idling runs the work that the navigation posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(Res.id(id))).getText().toString();
    }
}
