/*
 * Tests coupon flows with user 1001 logged in and the init config pointing the coupon area at
 * AREA. The first test adds waiting coupons through PayRoutes and drives NoticeScheduler into
 * showing CouponDialog popups. The first popup offers to claim; once the game has asked for the
 * coupon view, the next popup offers to use. The second test resets the scheduler's static
 * requesting flag and checks that an empty VIP notice cycle lets scheduling start twice. The third
 * loads the coupon area and calls its JavaScript bridge by reflection, checking what the game's
 * listeners are told and what refreshCouponView loads.
 */
package cn.m4399.operate.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.backend.Backend;
import stubs.backend.PayRoutes;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * Coupon area address placed in the init config; the third test expects the area's web view to
     * load exactly this.
     */
    private static final String AREA = "https://m.coupon-api.example/openapiv2/gbcoupon-area.html";
    private Backend backend;
    private Activity game;
    private String state;
    private String told;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        // Set before initWithUser, so the config is in place when the SDK starts.
        backend.state.put("init.config", Backend.json("coupon", Backend.json("url", AREA)));
        game = TestSdk.activity();
        TestSdk.initWithUser(game, "1001");
        // Login state of the user; the back end's coupons are added under it.
        state = ProviderHub.getInstance().getUserModel().state;
        // Clears any listener left on the CouponManager singleton by an earlier test.
        CouponManager.getInstance().setListener(null);
    }

    @Test
    public void couponsWaitingForTheUserPopUpAfterLogin() throws Exception {
        // popup 1 puts the coupon among those waiting to pop up; the dialog then shows its quota
        // and name as given here.
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c1").put("name", "满10减3").put("quota", 3)
                .put("min_recharge", 10).put("popup", 1));
        // Login asks for VIP notices first; with none, the coupon popups follow.
        new NoticeScheduler().requestNotice();
        // The popup appears asynchronously, so the test polls until the latest dialog is a
        // CouponDialog.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof CouponDialog);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("新到", text(popup, "m4399_ope_id_tv_coupon_dialog_title_left"));
        assertEquals("1张优惠券", text(popup, "m4399_ope_id_tv_coupon_dialog_title_right"));
        assertEquals("3", text(popup, "m4399_ope_id_tv_coupon_quota"));
        assertEquals("满10减3", text(popup, "m4399_ope_id_tv_coupon_name"));
        assertEquals("立即领取", text(popup, "m4399_ope_id_btn_coupon_get"));
        // Claiming shows a success toast and closes the popup.
        popup.findViewById(Res.id("m4399_ope_id_btn_coupon_get")).performClick();
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());

        // Once the game shows the coupon area, a popup offers to use the coupons, and the game is told.
        OperateCenter.getInstance().getCouponView(game, "role1", (code, message) -> told = code + message, null);
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c2").put("name", "8元券").put("quota", 8)
                .put("min_recharge", 0).put("popup", 1));
        new NoticeScheduler().requestNotice();
        // The wait also requires a dialog other than the first popup; without that, the old
        // CouponDialog would end the wait at once.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != popup && ShadowDialog.getLatestDialog() instanceof CouponDialog);
        Dialog use = ShadowDialog.getLatestDialog();
        assertEquals("去使用", text(use, "m4399_ope_id_btn_coupon_get"));
        use.findViewById(Res.id("m4399_ope_id_btn_coupon_get")).performClick();
        // Pressing use tells the game code 0 through the listener passed to getCouponView.
        assertEquals("0", told);

        // Nothing waits any more: the popup service is asked once more, and shows no popup.
        long asked = backend.calls.stream().filter(c -> c.path.endsWith("gbcoupon-popup.html")).count();
        new NoticeScheduler().requestNotice();
        TestSdk.settle();
        assertEquals(asked + 1, backend.calls.stream().filter(c -> c.path.endsWith("gbcoupon-popup.html")).count());
        // The latest dialog is still the use popup, so this request showed nothing new.
        assertSame(use, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVipNoticeLabelWithoutCyclesSchedulesNothingAndMayStartAgain() throws Exception {
        // requesting is static, since it is set on null; forcing it to false keeps a flag left
        // over from another test from blocking startSchedule.
        Field requesting = NoticeScheduler.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        requesting.set(null, false);
        // Answers the VIP notice label with an empty cycle.
        backend.on("/openapiv2/label-index.html", "key", "sdk_pay_vip_notice", call -> Backend.json("code", 200,
                "message", "success", "result", Backend.json("cycle", "")));
        new NoticeScheduler().startSchedule(game);
        TestSdk.settle();
        new NoticeScheduler().startSchedule(game);
        TestSdk.settle();
        // Two label requests show that the first run, which scheduled nothing, left scheduling
        // free to start again.
        assertEquals(2, backend.calls.stream().filter(c -> "sdk_pay_vip_notice".equals(c.param("key"))).count());
    }

    @Test
    public void theCouponAreaViewServesItsPageAndTellsTheGame() throws Exception {
        // A one-slot array lets the lambda store what the error listener was told.
        final String[] error = new String[1];
        View area = OperateCenter.getInstance().getCouponView(game, "role1", (code, message) -> told = code + message,
                (code, message) -> error[0] = code + message);
        WebView page = area.findViewById(Res.id("m4399_native_webview"));
        assertEquals(AREA, shadowOf(page).getLastLoadedUrl());
        // The page's bridge, registered under opeNativeApi and reached through Robolectric's web
        // view shadow.
        Object api = shadowOf(page).getJavascriptInterface("opeNativeApi");
        // user() returns JSON whose gameBoxToken is the role id passed to getCouponView.
        assertEquals("role1", new JSONObject((String) call(api, "user")).getString("gameBoxToken"));
        assertEquals(TestSdk.GAME_KEY, new JSONObject((String) call(api, "game")).getString("key"));

        call(api, "kickOut", "{\"code\":606,\"toast\":\"请重新登录\"}");
        // The error listener is only told after the main looper runs, so it is idled first; told
        // holds code then toast, here 606 and its text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("606请重新登录", error[0]);

        call(api, "bindPhone", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // bindPhone opens a verify dialog, and confirming it tells the game code 0 and the binding
        // message.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_btn_coupon_verify_confirm")).performClick();
        assertEquals("0领取卡券需要先绑定并验证手机号", told);

        // The area is refreshed; after a cloud pay it is told of the recharge too, once.
        PayManager.getInstance().setCloudPay(true);
        OperateCenter.getInstance().refreshCouponView();
        // A refresh after a cloud pay calls onRecharge and clears the flag, so the second refresh
        // only calls couponRenderRefresh.
        assertEquals("javascript:window.opeApi.onRecharge();", shadowOf(page).getLastLoadedUrl());
        assertFalse(PayManager.getInstance().isCloudPay());
        OperateCenter.getInstance().refreshCouponView();
        assertEquals("javascript:window.couponRenderRefresh();", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Invokes a public bridge method by name, with every argument a string. setAccessible allows
     * calling a public method declared in a class that is not itself public.
     */
    private static Object call(Object api, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = api.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(api, (Object[]) args);
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }
}
