package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import stubs.backend.AccountRoutes;
import stubs.backend.Backend;

/**
 * The checks the server asks for during a login (OauthModel's codes 101, 103, 104), here on the web login page's
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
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
    }

    /** Logs "alice" in on the page, a check of the type asked: the page the login runs on. */
    private Activity loginAsked(int check, Pages.Told told) throws Exception {
        accounts.checks.put(accounts.user("alice", "pw-alice").uid, check);
        OperateCenter.getInstance().login(game, told);
        Activity page = Pages.next(game);
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "alice", "pw-alice"));
        return page;
    }

    private static void type(Dialog dialog, String viewId, String text) {
        ((TextView) dialog.findViewById(Res.id(viewId))).setText(text);
    }

    @Test
    public void anSmsCheckAskedByTheServerIsPassedAndTheLoginGoesOn() throws Exception {
        Pages.Told told = new Pages.Told();
        loginAsked(1, told);

        Dialog check = Pages.dialogWith("m4399_sms_verify_phone_number");
        type(check, "m4399_sms_verify_phone_number", PHONE);
        check.findViewById(Res.id("m4399_sms_verify_code_btn")).performClick();
        // An image captcha first, then the text is sent; both read as the user would.
        Dialog captcha = Pages.dialogWith("m4399_ope_sms_verify_dialog_editor");
        TestSdk.await(() -> captcha.findViewById(Res.id("m4399_ope_sms_verify_pic_view")).getVisibility() == View.VISIBLE);
        type(captcha, "m4399_ope_sms_verify_dialog_editor", new ArrayList<>(accounts.captchas.values()).get(0));
        captcha.findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
        TestSdk.await(() -> accounts.texts.containsKey(PHONE));
        type(check, "m4399_sms_verify_sms_code", accounts.texts.get(PHONE));
        check.findViewById(Res.id("m4399_ope_sms_verify_confirm_btn")).performClick();
        TestSdk.await(() -> told.calls > 0);

        assertTrue(told.success);
        assertEquals("alice", told.user.getName());
        assertEquals("alice", ProviderHub.getInstance().getUserModel().name);
        JSONObject sent = new JSONObject(backend.last("/openapi/oauth-callback.html").param("captcha"));
        assertEquals(PHONE, sent.getString("phone"));
        assertEquals("1", sent.getString("type"));
    }

    @Test
    public void eachCheckOpensItsOwnDialogAndAWrongOrCancelledOneDoesNotLogIn() throws Exception {
        Map<Integer, String> checks = new java.util.LinkedHashMap<>();
        checks.put(2, "m4399_block_captcha_layout");
        checks.put(3, "m4399_click_captcha_layout");
        for (Map.Entry<Integer, String> check : checks.entrySet()) {
            Activity page = loginAsked(check.getKey(), new Pages.Told());
            Dialog dialog = Pages.dialogWith(check.getValue());
            // Leaving the check takes the user back to the login page, which loads again.
            dialog.findViewById(Res.id("m4399_nav_return")).performClick();
            TestSdk.await(() -> !dialog.isShowing());
            assertTrue(Pages.loadedUrl(page).startsWith(AccountRoutes.LOGIN_PAGE));
            page.finish();
        }

        // A wrong text code is refused by the server and the check stays open.
        Pages.Told wrong = new Pages.Told();
        loginAsked(1, wrong);
        Dialog sms = Pages.dialogWith("m4399_sms_verify_phone_number");
        type(sms, "m4399_sms_verify_phone_number", PHONE);
        type(sms, "m4399_sms_verify_sms_code", "000000");
        sms.findViewById(Res.id("m4399_ope_sms_verify_confirm_btn")).performClick();
        TestSdk.await(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.isShowing());
        assertEquals(0, wrong.calls);

        // A notice with one action (type 5) ends the login.
        Pages.Told noticed = new Pages.Told();
        loginAsked(5, noticed);
        TestSdk.await(() -> noticed.calls > 0);
        assertFalse(noticed.success);
        assertNotNull(Pages.dialogWith("m4399_id_tv_dialog_title"));
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
