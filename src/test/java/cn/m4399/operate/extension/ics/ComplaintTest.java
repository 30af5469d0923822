/*
 * Tests violation reports and feedback with the ExtTests setup, where customer service lives at
 * SERVICE. reportViolation asks the back end for the complaint page's address, then shows a
 * ReportViolationDialog whose page gets the game's parameters through its JavaScript bridge. If
 * the address is refused, its message is only toasted. The feedback link goes through UrlRouter to
 * OperateActivity with a FeedbackFragment. In both flows the customer-service icon starts a
 * full-screen page, and the page's commit callback closes the dialog or finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import static cn.m4399.operate.extension.ExtTests.SERVICE;
import static cn.m4399.operate.extension.ExtTests.idle;
import static cn.m4399.operate.extension.ExtTests.page;
import static cn.m4399.operate.extension.ExtTests.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.ExtTests;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {
    private Backend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = ExtTests.start();
        activity = ExtTests.activity;
    }

    /**
     * Read on each use from ProviderHub's current user model.
     */
    private String state() {
        return ProviderHub.getInstance().getUserModel().state;
    }

    private static String title(android.view.View parent) {
        return ((TextView) parent.findViewById(Res.id("m4399_nav_title"))).getText().toString();
    }

    @Test
    public void violationReportPageGetsTheGamesParametersAndClosesOnceSent() throws Exception {
        // LinkedHashMap keeps insertion order; both entries reach the page through arg().
        Map<String, String> params = new LinkedHashMap<>();
        params.put("role_id", "r1");
        params.put("server_id", "s2");
        OperateCenter.getInstance().reportViolation(activity, params);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof ReportViolationDialog);
        // The address request carries type complaint and the user's state.
        Backend.Call asked = backend.last("/openapiv2/game-geturl.html");
        assertEquals("complaint", asked.param("type"));
        assertEquals(state(), asked.param("state"));

        ReportViolationDialog report = (ReportViolationDialog) ShadowDialog.getLatestDialog();
        assertEquals("举报", title(report.getWindow().getDecorView()));
        // The entry address joins the game key, the state and the SDK version.
        assertEquals("https://m.4399api.com/complaint/complaint.html?game_key=" + TestSdk.GAME_KEY + "&state=" + state()
                + "&sdk_version=" + ProviderHub.getVersion(), page(report).getEntryUrl());
        // The bridge registered as reportViolationNatives is itself a ReportViolationDialog; its
        // arg() returns JSON with the game key, the state and the game's parameters.
        ReportViolationDialog page = (ReportViolationDialog) shadowOf(web(report)).getJavascriptInterface("reportViolationNatives");
        JSONObject arg = new JSONObject(page.arg());
        assertEquals(TestSdk.GAME_KEY, arg.getString("game_key"));
        assertEquals(state(), arg.getString("state"));
        assertEquals("r1", arg.getString("role_id"));
        assertEquals("s2", arg.getString("server_id"));

        // The game's customer service, once its entry is loaded, opens the 54kefu page.
        TestSdk.await(() -> backend.last("/openapiv2/conf.html") != null
                && report.findViewById(Res.id("m4399_ope_id_iv_service")).getVisibility() == android.view.View.VISIBLE);
        report.findViewById(Res.id("m4399_ope_id_iv_service")).performClick();
        Intent service = shadowOf(activity).getNextStartedActivity();
        // The started intent names the fragment class and passes the address and title in a Bundle
        // under the HtmlFragment and AbsFragment keys.
        assertEquals(HtmlFullScreenFragment54.class.getName(), service.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        Bundle args = service.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS);
        assertEquals("https://m.4399api.com/openapiv2/customer-service.html?game_key=" + TestSdk.GAME_KEY,
                args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("在线客服", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));

        page.onCommitSuccess();
        // Closing after a successful commit happens on the main looper, so it is idled before the
        // check.
        idle(10);
        assertFalse(report.isShowing());
    }

    @Test
    public void addressTheServerRefusesIsToldAndOpensNothing() throws Exception {
        // game-geturl answers code 500 with a message, which is toasted, and no report dialog
        // opens.
        backend.on("/openapiv2/game-geturl.html", call -> json("code", 500, "message", "服务繁忙"));
        OperateCenter.getInstance().reportViolation(activity, null);
        TestSdk.await(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReportViolationDialog);
    }

    @Test
    public void feedbackLinkOpensItsPageWhichReachesCustomerServiceAndClosesOnCommit() throws Exception {
        UrlRouter.handleUrl(activity, null, "jump-to-feedback");
        // The router asks game-geturl before starting the activity, so the test waits for a
        // started activity to appear.
        TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        // Feedback asks for type complaintAdd, where the report asked for complaint.
        assertEquals("complaintAdd", backend.last("/openapiv2/game-geturl.html").param("type"));

        // setup() runs the activity's lifecycle through resume, so its fragment and web view
        // exist.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        assertEquals("意见反馈", title(host.get().getWindow().getDecorView()));
        WebView web = host.get().findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://m.4399api.com/complaint/complaintAdd.html?game_key=" + TestSdk.GAME_KEY + "&state=" + state()
                + "&sdk_version=" + ProviderHub.getVersion(), shadowOf(web).getLastLoadedUrl());

        // The game's own customer-service address opens as a plain page.
        host.get().findViewById(Res.id("m4399_ope_id_iv_service")).performClick();
        Intent service = shadowOf(host.get()).getNextStartedActivity();
        // The report dialog opened a customer-service address with HtmlFullScreenFragment54;
        // feedback instead opens SERVICE from the config with HtmlFullScreenFragment.
        assertEquals(HtmlFullScreenFragment.class.getName(), service.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals(SERVICE, service.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("HtmlFragment.KEY_ENTRY_URL"));

        ((ComplaintsJSHandler) shadowOf(web).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        // The commit callback finishes the activity directly, with no looper idling needed.
        assertTrue(host.get().isFinishing());
    }
}
