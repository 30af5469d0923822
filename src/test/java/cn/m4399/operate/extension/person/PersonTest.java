/*
 * Robolectric tests that open each personal page of the user centre through its bridge and follow
 * the page's result to where it lands. Each test calls a bridge method as the page's script would,
 * then takes the newest dialog or the next started activity. It checks that page's title and entry
 * address, then drives the page by calling its JavaScript interface or WebViewClient directly. A
 * result ends in a logout that closes the user centre, in a script loaded into the user centre's
 * web view, or in an AlResult given to a callback. Asynchronous work is awaited through the stub
 * backend or the login state before the checks.
 */
package cn.m4399.operate.extension.person;

import static cn.m4399.operate.extension.ExtTests.idle;
import static cn.m4399.operate.extension.ExtTests.latest;
import static cn.m4399.operate.extension.ExtTests.page;
import static cn.m4399.operate.extension.ExtTests.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ExtTests;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PersonTest {
    /**
     * Script the user centre's web view is expected to have loaded last once a binding is done;
     * the bind-phone and real-name tests compare getLastLoadedUrl with it.
     */
    private static final String REFRESH = "javascript:window.opeApi.personalSettingLayoutRefresh();";

    private Backend backend;
    private Activity activity;
    private UserCenterDialog center;
    /**
     * The JavaScript interface of center; tests call its methods directly in place of the page's
     * script.
     */
    private UserCenterJsInterface bridge;

    /**
     * The user centre opened by a tap on the ball: its page opens the personal pages through its bridge.
     */
    @Before
    public void setUp() throws Exception {
        backend = ExtTests.start();
        activity = ExtTests.activity;
        center = ExtTests.userCenter();
        bridge = ExtTests.bridge(center);
    }

    /**
     * Only dialogs whose layout holds m4399_nav_title can be passed, since findViewById would give
     * null for any other.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(Res.id("m4399_nav_title"))).getText().toString();
    }

    /**
     * Waits until the page has checked the user's login.
     */
    private void awaitOauth(int times) throws Exception {
        // times is an absolute count of recorded oauth calls, not a number of new ones, so a
        // caller reads the count first and passes it plus one; idle afterwards lets the main
        // thread handle what the answer queued.
        TestSdk.await(() -> ExtTests.count(backend, "/openapiv2/oauth.html") >= times);
        idle(10);
    }

    @Test
    public void changePasswordOpensItsPageAndASuccessLogsOut() throws Exception {
        // Read before the click so the wait below is for the one login check the password page
        // adds, whatever setUp already caused.
        int logins = ExtTests.count(backend, "/openapiv2/oauth.html");
        bridge.changePasswordClick("https://m.4399api.com/pwd.html", "修改密码", true);
        ChangePasswordDialog password = (ChangePasswordDialog) latest();
        assertEquals("修改密码", title(password));
        assertEquals("https://m.4399api.com/pwd.html", page(password).getEntryUrl());
        awaitOauth(logins + 1);
        assertTrue(password.isShowing());

        // The page says the password is changed: the user confirms, and logs in again.
        WebView web = web(password);
        // The client is called by hand in the order a real load would use: the page finishes, then
        // it navigates to its address with result=success, which brings up the confirmation.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://m.4399api.com/pwd.html");
        client.shouldOverrideUrlLoading(web, "https://m.4399api.com/pwd.html?result=success");
        Dialog confirm = latest();
        assertEquals(Res.getString(Res.string("m4399_ope_uc_change_pwd_warning_msg")),
                ((TextView) confirm.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
        confirm.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // The logout completes asynchronously; the idle after it lets queued main-thread work run
        // before both dialogs are checked.
        TestSdk.await(() -> !OperateCenter.getInstance().isLogin());
        idle(10);
        assertFalse(password.isShowing());
        assertFalse(center.isShowing());
    }

    @Test
    public void cancelAccountPageLogsOutWhenDone() throws Exception {
        bridge.cancelAccountClick("https://m.4399api.com/cancel.html", "注销账号", true);
        CancelAccountHtmlDialog cancel = (CancelAccountHtmlDialog) latest();
        assertEquals("注销账号", title(cancel));
        assertEquals("https://m.4399api.com/cancel.html", page(cancel).getEntryUrl());
        // This local hides the bridge field: the cancel dialog registers itself as the page's
        // AppBridge and reports login type 4399 for the user of setUp.
        CancelAccountHtmlDialog bridge = (CancelAccountHtmlDialog) shadowOf(web(cancel)).getJavascriptInterface("AppBridge");
        assertEquals("4399", bridge.getLoginType());

        bridge.logout();
        TestSdk.await(() -> !OperateCenter.getInstance().isLogin());
        idle(10);
        assertFalse(center.isShowing());
    }

    @Test
    public void bindPhonePageRefreshesTheUserCentreOnItsResult() throws Exception {
        bridge.bindPhoneClick("绑定手机", "https://m.4399api.com/phone.html", true);
        BindPhoneDialog phone = (BindPhoneDialog) latest();
        assertEquals("绑定手机", title(phone));
        assertEquals("https://m.4399api.com/phone.html", page(phone).getEntryUrl());

        // A result that keeps the page open changes nothing yet; the final one closes it.
        BindPhoneDialog callback = (BindPhoneDialog) shadowOf(web(phone)).getJavascriptInterface("bindPhoneCallback");
        // result with STATE_UNBOUND leaves the dialog open, while onResult with STATE_BOUND closes
        // it and loads REFRESH into the user centre; idle runs the close before the checks.
        callback.result(BindPhoneDialog.STATE_UNBOUND, "");
        assertTrue(phone.isShowing());
        callback.onResult(BindPhoneDialog.STATE_BOUND, "");
        idle(10);
        assertFalse(phone.isShowing());
        assertEquals(REFRESH, shadowOf(web(center)).getLastLoadedUrl());
    }

    @Test
    public void couponThatNeedsAPhoneOpensTheFullScreenBindingAndTellsTheCouponPage() throws Exception {
        // The page's JSON gives the question dialog's title and content, and buttons whose name
        // becomes the button text and whose first url value becomes the binding page's address.
        bridge.bindPhone("{\"title\":\"绑定手机\",\"content\":\"领取前请先绑定手机\","
                + "\"buttons\":[{\"name\":\"去绑定\",\"url\":[{\"value\":\"https://m.4399api.com/bind.html\"}]}]}");
        Dialog ask = latest();
        Button go = ask.findViewById(Res.id("m4399_ope_id_btn_coupon_verify_confirm"));
        assertEquals("去绑定", go.getText().toString());
        go.performClick();
        BindPhoneFullScreenDialog phone = (BindPhoneFullScreenDialog) latest();
        assertEquals("https://m.4399api.com/bind.html", page(phone).getEntryUrl());

        ((BindPhoneFullScreenDialog) shadowOf(web(phone)).getJavascriptInterface("bindPhoneCallback"))
                .onResult(BindPhoneFullScreenDialog.STATE_BOUND, "");
        idle(10);
        assertFalse(phone.isShowing());
        assertFalse(ask.isShowing());
        // This success goes to the coupon iframe inside the user centre page instead of REFRESH,
        // and both the binding page and the question dialog are closed.
        assertEquals("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()",
                shadowOf(web(center)).getLastLoadedUrl());
    }

    @Test
    public void newWindowOpensAViceDialogWithItsTitle() throws Exception {
        bridge.openNewWindow("{\"title\":\"礼包\",\"url\":\"https://m.4399api.com/gift.html\",\"showNavigationBar\":true,"
                + "\"closeVisibility\":true}");
        ViceDialog vice = (ViceDialog) latest();
        assertEquals("礼包", title(vice));
        assertEquals("https://m.4399api.com/gift.html", page(vice).getEntryUrl());
        // The side page speaks to the same bridge as the user centre.
        assertTrue(shadowOf(web(vice)).getJavascriptInterface("opeNativeApi") instanceof UserCenterJsInterface);
    }

    @Test
    public void realNamePageReportsTheBindingOnceClosed() throws Exception {
        bridge.bindIdCardClick("实名认证", "https://m.4399api.com/id.html");
        // Real-name binding is not a dialog: the bridge starts an activity whose intent names the
        // fragment and carries title and address in its bundle.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewBindIdCardFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        Bundle args = intent.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS);
        assertEquals("实名认证", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals("https://m.4399api.com/id.html", args.getString("HtmlFragment.KEY_ENTRY_URL"));

        // Robolectric does not launch started activities, so OperateActivity is built from that
        // intent to host the fragment.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        WebView web = host.get().findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://m.4399api.com/id.html", shadowOf(web).getLastLoadedUrl());
        NewBindIdCardFragment page = (NewBindIdCardFragment) shadowOf(web).getJavascriptInterface("AppBridge");
        // The update message comes before close with ok set to 1; the host finishes, and REFRESH
        // reaches the user centre only after destroy, so it is awaited.
        page.send("{\"name\":\"sec:realname/updated\"}");
        page.send("{\"name\":\"close\",\"params\":{\"ok\":\"1\"}}");
        assertTrue(host.get().isFinishing());
        host.destroy();
        TestSdk.await(() -> REFRESH.equals(shadowOf(web(center)).getLastLoadedUrl()));
    }

    @Test
    public void idCardPageOfALinkOpensAfterTheLoginCheckAndReportsClosingUnbound() throws Exception {
        // One-element array so the lambda can store the AlResult it receives.
        final AlResult<?>[] result = {null};
        BindIdCardFragment.checkAndShow(activity, true, -1, "实名认证", "https://m.4399api.com/id2.html", r -> result[0] = r);
        // The activity starts only after the login check, so the test waits; peek leaves the
        // intent for getNextStartedActivity to take.
        TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindIdCardFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("https://m.4399api.com/id2.html",
                intent.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("HtmlFragment.KEY_ENTRY_URL"));

        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        assertEquals("实名认证", ((TextView) host.get().findViewById(Res.id("m4399_nav_title"))).getText().toString());
        // Closed with no update message from the page, the callback gets a failed result.
        host.pause().stop().destroy();
        assertFalse(result[0].success());
    }

    @Test
    public void idCardPageBoundReportsFailureWhenTheUserCannotBeReloaded() throws Exception {
        final AlResult<?>[] result = {null};
        BindIdCardFragment.checkAndShow(activity, true, -1, "实名认证", "https://m.4399api.com/id2.html", r -> result[0] = r);
        TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<OperateActivity> host =
                Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        WebView web = host.get().findViewById(Res.id("m4399_native_webview"));
        ((BindIdCardFragment) shadowOf(web).getJavascriptInterface("AppBridge")).send("{\"name\":\"sec:realname/updated\"}");

        // The login has lapsed meanwhile: reloading the user after the binding fails.
        backend.on("/openapiv2/oauth.html", call -> json("code", 607, "message", "请登录"));
        host.pause().stop().destroy();
        TestSdk.settle();
        assertFalse(result[0].success());
    }
}
