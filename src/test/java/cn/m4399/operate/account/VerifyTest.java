/*
 * Runs a web-page login for "alice" with the back end told to demand a given check, plays that
 * check's dialog as a user would, and then reads what the login listener was told. loginAsked is
 * the shared entry: it registers the check type against alice's uid and starts the SDK's login. It
 * then posts the form to the page's URL and hands the redirect to the SDK's WebViewClient. The
 * slider and click tests read the picture the back end sent, locate coloured pixels in it with
 * find, and scale those positions into the dialog's view coordinates. setUp must run first so the
 * SDK is inited.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.account.verify.BlockContainer;
import cn.m4399.operate.account.verify.BlockVerifyLayout;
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
        // The check type is keyed by uid, so only alice's login is asked for it; the tests use 1
        // for text, 2 for slider, 3 for click and 5 for a notice.
        accounts.checks.put(accounts.user("alice", "pw-alice").uid, check);
        OperateCenter.getInstance().login(game, told);
        Activity page = Pages.next(game);
        // submitLogin gives the address the form's answer redirects to, and navigate hands it to
        // the SDK's WebViewClient, as the page's own redirect would.
        Pages.navigate(page, Pages.submitLogin(Pages.loadedUrl(page), "alice", "pw-alice"));
        // The page is returned so a caller can watch it load the login page again.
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
        // The first stored captcha answer is typed in, which the test takes to be the one just
        // shown.
        type(captcha, "m4399_ope_sms_verify_dialog_editor", new ArrayList<>(accounts.captchas.values()).get(0));
        captcha.findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_btn")).performClick();
        // The text code is stored under the phone number once the captcha is accepted, so the test
        // waits for it before typing.
        TestSdk.await(() -> accounts.texts.containsKey(PHONE));
        type(check, "m4399_sms_verify_sms_code", accounts.texts.get(PHONE));
        check.findViewById(Res.id("m4399_ope_sms_verify_confirm_btn")).performClick();
        TestSdk.await(() -> told.calls > 0);

        assertTrue(told.success);
        assertEquals("alice", told.user.getName());
        assertEquals("alice", ProviderHub.getInstance().getUserModel().name);
        // The check's answer travels on the OAuth callback as a JSON string in its captcha field,
        // carrying the phone and type 1.
        JSONObject sent = new JSONObject(backend.last("/openapi/oauth-callback.html").param("captcha"));
        assertEquals(PHONE, sent.getString("phone"));
        assertEquals("1", sent.getString("type"));
    }

    /** The picture that the last answer on {@code path} gave the check to show. */
    private Bitmap picture(String path) throws Exception {
        // The answer's img field holds Base64 image bytes; decoding them gives the bitmap the
        // check shows.
        byte[] png = Base64.decode(((JSONObject) backend.last(path).answer).getString("img"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The middle of the pixels of this colour in the picture's top {@code rows}. */
    private static int[] find(Bitmap picture, int colour, int rows) {
        // sum holds the x total, the y total and the count of exactly matching pixels.
        int[] sum = new int[3];
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < rows; y++) {
                if (picture.getPixel(x, y) == colour) {
                    sum[0] += x;
                    sum[1] += y;
                    sum[2]++;
                }
            }
        }
        // A colour with no match fails here rather than dividing by zero below.
        assertTrue(sum[2] > 0);
        // Integer division floors: matches spread evenly over x 10 to 54 give 32 as the middle.
        return new int[]{sum[0] / sum[2], sum[1] / sum[2]};
    }

    @Test
    public void aSliderCheckIsPassedByLayingThePieceOverTheGapAndTheLoginGoesOn() throws Exception {
        Pages.Told told = new Pages.Told();
        loginAsked(2, told);
        Dialog check = Pages.dialogWith("m4399_block_captcha_layout");
        BlockContainer box = check.findViewById(Res.id("m4399_seek_captcha_view"));
        TestSdk.await(() -> box.getVisibility() == View.VISIBLE);
        // The box draws the picture's top third at its own height; the gap is a 45-wide square in it.
        Bitmap picture = picture("/captcha/jigsaw.html");
        int third = picture.getHeight() / 3;
        // The gap's middle less 22, half its 45 width rounded down, gives its left edge: a middle
        // of 132 gives 110.
        int gap = find(picture, 0xFF555555, third)[0] - 22;
        BlockVerifyLayout slider = check.findViewById(Res.id("m4399_block_captcha_layout"));
        // Picture pixels are scaled to the box: with a third of 100 and a box height of 200, a gap
        // at 110 moves the slider to 220; multiplying before dividing keeps integer precision.
        slider.onProgressChanged(gap * box.getH() / third);
        slider.onRelease();
        TestSdk.await(() -> told.calls > 0);
        assertTrue(told.success);
        assertEquals("alice", told.user.getName());
    }

    @Test
    public void aClickCheckIsPassedByTappingTheDotsInTheOrderNamedAndTheLoginGoesOn() throws Exception {
        Pages.Told told = new Pages.Told();
        loginAsked(3, told);
        Dialog check = Pages.dialogWith("m4399_click_captcha_layout");
        View image = check.findViewById(Res.id("m4399_click_captcha_view"));
        TestSdk.await(() -> image.getVisibility() == View.VISIBLE);
        assertEquals("请依次点击：红点、绿点、蓝点",
                ((TextView) check.findViewById(Res.id("m4399_click_captcha_bar"))).getText().toString());
        // The picture fills the view: each dot is tapped where it is drawn.
        Bitmap picture = picture("/captcha/click.html");
        // The colours are tapped in array order, which has to match the order the bar names.
        for (int colour : new int[]{0xFFE53935, 0xFF43A047, 0xFF1E88E5}) {
            int[] dot = find(picture, colour, picture.getHeight());
            // A lone ACTION_UP at the dot's point, scaled in float from picture size to view size,
            // counts as the tap.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                    dot[0] * image.getWidth() / (float) picture.getWidth(),
                    dot[1] * image.getHeight() / (float) picture.getHeight(), 0));
        }
        TestSdk.await(() -> told.calls > 0);
        assertTrue(told.success);
        assertEquals("alice", told.user.getName());
    }

    @Test
    public void eachCheckOpensItsOwnDialogAndAWrongOrCancelledOneDoesNotLogIn() throws Exception {
        // A LinkedHashMap keeps the slider case before the click case.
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
            // The page is finished before the next round starts its own login.
            page.finish();
        }

        // A wrong text code is refused by the server and the check stays open.
        Pages.Told wrong = new Pages.Told();
        loginAsked(1, wrong);
        Dialog sms = Pages.dialogWith("m4399_sms_verify_phone_number");
        type(sms, "m4399_sms_verify_phone_number", PHONE);
        // No code was requested, so this typed code matches nothing the back end sent.
        type(sms, "m4399_sms_verify_sms_code", "000000");
        sms.findViewById(Res.id("m4399_ope_sms_verify_confirm_btn")).performClick();
        // The refusal shows as a toast, and waiting on its text makes sure the answer came back
        // before the checks below.
        TestSdk.await(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.isShowing());
        // The listener is not called, so the login stays open for another try.
        assertEquals(0, wrong.calls);

        // A notice with one action (type 5) ends the login.
        Pages.Told noticed = new Pages.Told();
        loginAsked(5, noticed);
        // Type 5 needs no step from the user: the listener is told of the failure on its own.
        TestSdk.await(() -> noticed.calls > 0);
        assertFalse(noticed.success);
        // The notice remains as a titled dialog after the failed login.
        assertNotNull(Pages.dialogWith("m4399_id_tv_dialog_title"));
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
