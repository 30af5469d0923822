/*
 * Drives the recharge flow end to end under Robolectric against a stubbed back end. Each test
 * opens the pay screen through a PayFlow with an Order, picks a channel by its pay type id and
 * confirms. It then checks the requests the Backend recorded, the texts on the screen or its
 * dialogs, and the code, message and call count the game's callback received. setUp stores an init
 * config and logs in user 1001 first, and tests use that user's state token to seed balances and
 * coupons. Work that finishes later is waited for with TestSdk.await, by idling the main looper,
 * or by loops with real sleeps.
 */
package cn.m4399.operate;

import static cn.m4399.operate.PayFlow.confirm;
import static cn.m4399.operate.PayFlow.choose;
import static cn.m4399.operate.PayFlow.displayUrl;
import static cn.m4399.operate.PayFlow.pageOpens;
import static cn.m4399.operate.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend;
import stubs.backend.PayRoutes;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Coupon list page address put into the init config; the coupon test checks that the list
     * dialog's WebView loads exactly this address.
     */
    private static final String COUPON_LIST = "https://m.coupon-api.example/openapiv2/gbcoupon-list.html";
    private Backend backend;
    private Activity game;
    /**
     * State token of the logged-in user, read after initWithUser; PayRoutes takes it to attach a
     * balance or coupons to that user.
     */
    private String state;

    @Before
    public void setUp() throws Exception {
        backend = PayFlow.backend();
        // The config is stored before the SDK is initialised, so the init that follows can be
        // answered with the coupon list address.
        backend.state.put("init.config", Backend.json("coupon", Backend.json("list_source", COUPON_LIST)));
        game = TestSdk.activity();
        TestSdk.initWithUser(game, "1001");
        state = ProviderHub.getInstance().getUserModel().state;
    }

    /**
     * Follows a paid order from the order request through the status screen, the game listener and
     * the notification to the final callback.
     */
    @Test
    public void paidOrderSucceedsAndIsDeliveredToTheGame() throws Exception {
        // Collects each order handed to the delivering listener; the test expects exactly one, for
        // mark m1.
        final List<OrderFinished> delivered = new ArrayList<>();
        SingleGame.setDeliveringGoodsListener(order -> delivered.add(order));
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1").commodity("gems"));
        assertEquals("gems", text(screen, "m4399_ope_pay_order_commodity"));
        // With no coupon, the payable amount equals the order's 6.
        assertEquals("6", text(screen, "m4399_ope_pay_order_payable_confirm"));

        // Choosing type 126 and confirming sends the order request. The test waits for the
        // PayWebCallback pay page before it reads the recorded request.
        choose(screen, "126");
        confirm(screen);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PayWebCallback);
        Backend.Call order = backend.last(PayRoutes.PAY_API);
        // ac=api is a normal order, and cp_mark carries the game's own mark unchanged.
        assertEquals("api", order.param("ac"));
        assertEquals("126", order.param("pay_type"));
        assertEquals("6", order.param("pay_money"));
        assertEquals("m1", order.param("cp_mark"));

        String payId = PayManager.getInstance().getPayOrder().getPayId();
        // The back end is marked paid first. The pay page then reaches the display address, and
        // the status check that follows finds the payment.
        PayRoutes.markPaid(backend, payId);
        pageOpens(displayUrl(payId));
        // Delivery and the VIP card arrive at different times, so the wait needs both before any
        // text is read.
        TestSdk.await(() -> delivered.size() == 1 && screen.findViewById(Res.id("m4399_ope_pay_vip_card_container")) != null);
        assertEquals("充值成功", text(screen, "m4399_ope_pay_status_subject"));
        // For this order of 6 the card shows a growth of 60, the same 60 that the stay dialog
        // promises in leavingThePayScreenAsksTheUserToStay.
        assertEquals("VIP成长值+60", text(screen, "m4399_ope_pay_vip_card_title"));
        assertEquals("m1", delivered.get(0).mark());
        assertEquals(6, delivered.get(0).money());
        assertEquals("gems", delivered.get(0).commodity());
        // The player is told the goods arrived.
        Notification notice = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("充值已到账", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("gems已发放到游戏中", notice.extras.getString(Notification.EXTRA_TEXT));

        // Leaving the status screen calls back the game once, finished, with code 0.
        screen.onBackPressed();
        assertEquals(1, flow.calls);
        assertTrue(flow.finished);
        assertEquals(0, flow.code);
        assertEquals("充值成功，请返回游戏查看", flow.message);
    }

    /**
     * Three orders on fresh PayFlows end cancelled (code 1), processing (code 2) and failed (code
     * 3), each reached from a different pay page event.
     */
    @Test
    public void unpaidOrdersEndWithTheStatusTheirPageGives() throws Exception {
        // The pay page is closed unpaid: the user confirms leaving it, and the order ends cancelled.
        PayFlow closed = new PayFlow();
        RechargeActivity screen = closed.open(game, new Order(6, "m1"));
        choose(screen, "126");
        confirm(screen);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PayWebCallback);
        // Back on the pay dialog asks for confirmation; here the negative button is the one that
        // leaves. Idling the looper lets the status screen update before it is read.
        ShadowDialog.getLatestDialog().onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals("确定放弃支付吗？", text(leave, "m4399_id_tv_dialog_title"));
        leave.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("充值已取消", text(screen, "m4399_ope_pay_status_subject"));
        screen.onBackPressed();
        // A cancelled order is not finished for the game.
        assertFalse(closed.finished);
        assertEquals(1, closed.code);
        assertEquals("用户取消了充值", closed.message);

        // The cashier (type 77) says it is done, but the back end has no payment: the order is still processing.
        PayFlow waiting = new PayFlow();
        screen = waiting.open(game, new Order(8, "m2"));
        choose(screen, "77");
        confirm(screen);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PayWebCallback);
        // The page reaches the display address without markPaid, so the check finds no payment and
        // the status stays processing.
        pageOpens(displayUrl(PayManager.getInstance().getPayOrder().getPayId()));
        // screen is reassigned further down, so the lambda needs this final copy.
        final RechargeActivity shown = screen;
        TestSdk.await(() -> shown.findViewById(Res.id("m4399_ope_pay_status_order_pid")) != null);
        assertEquals("充值处理中", text(screen, "m4399_ope_pay_status_subject"));
        assertEquals("如已完成付款，请稍后查询到账情况", text(screen, "m4399_ope_pay_status_tips"));
        assertEquals("80元宝", text(screen, "m4399_ope_pay_order_commodity"));
        screen.onBackPressed();
        // A processing order counts as finished for the game, with its own code.
        assertTrue(waiting.finished);
        assertEquals(2, waiting.code);

        // The pay page says the payment failed: the page closes, and the order ends failed.
        PayFlow failed = new PayFlow();
        screen = failed.open(game, new Order(6, "m3"));
        choose(screen, "126");
        confirm(screen);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PayWebCallback);
        Dialog page = ShadowDialog.getLatestDialog();
        // pay_info_display=1 on the page address is the failure signal in this case; it closes the
        // dialog before back is pressed.
        pageOpens("https://pay.sdk-vendor.example/pay.html?pay_info_display=1");
        assertFalse(page.isShowing());
        screen.onBackPressed();
        assertEquals(3, failed.code);
    }

    /**
     * Only one recharge may run: the first one, started directly, is still loading its pay config
     * when the second one asks.
     */
    @Test
    public void aSecondRechargeWhileThePayConfigLoadsIsRefused() throws Exception {
        PayFlow earlier = new PayFlow();
        PayFlow later = new PayFlow();
        PayManager.getInstance().rechargeByOrder(game, new Order(8, "m2"), earlier);
        RechargeActivity screen = later.open(game, new Order(6, "m1"));
        // The refusal happens during open: code 5 and the message arrive at once, and no screen is
        // returned.
        assertEquals(5, later.code);
        assertEquals("充值正在进行中，请勿重复调用", later.message);
        assertNull(screen);
        // Once the first order's screen starts, the current order is still m2 and the first
        // callback has not been called.
        TestSdk.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("m2", PayManager.getInstance().getPayOrder().origin.mark());
        assertEquals(0, earlier.calls);
    }

    /**
     * Checks the three ways a channel that needs another app can end when that app is missing.
     */
    @Test
    public void channelsOfAppsNotInstalledTakeTheirNotInstalledPath() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // passing, so channels that hand off to another app meet a missing app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // QQ wallet checks for QQ before any order: a toast, and the user stays on the screen.
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        choose(screen, "39");
        confirm(screen);
        assertEquals("未安装QQ，无法使用QQ钱包支付", ShadowToast.getTextOfLatestToast());
        // The check comes before ordering, so no request with ac=api was sent.
        assertTrue(backend.calls.stream().noneMatch(c -> "api".equals(c.param("ac"))));

        // The WeChat mini program's scheme has no app to open it.
        choose(screen, "55");
        confirm(screen);
        // Result code 3 marks the failure, and the screen then shows why.
        TestSdk.await(() -> PayManager.getInstance().getResult().code == 3);
        assertEquals("未安装微信，无法使用微信支付", text(screen, "m4399_ope_pay_status_details"));
        screen.onBackPressed();
        assertEquals(3, flow.code);
        assertFalse(flow.finished);

        // The WeChat page never hands over a scheme: the payment times out.
        PayFlow h5 = new PayFlow();
        screen = h5.open(game, new Order(6, "m2"));
        choose(screen, "54");
        confirm(screen);
        // A recorded order request of type 54 shows that the page was asked for.
        TestSdk.await(() -> "54".equals(backend.last(PayRoutes.PAY_API).param("pay_type")));
        // The page's timer starts once the answer is handled.
        TestSdk.settle();
        // 81 s of looper time run past the page's launch timer, which ends the payment with code
        // 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(81));
        assertEquals("微信支付启动超时", text(screen, "m4399_ope_pay_status_details"));
        screen.onBackPressed();
        assertEquals(3, h5.code);
    }

    @Test
    public void aQqPaymentFoundPaidByTheInquiryIsDelivered() throws Exception {
        // QQ is installed and handles its scheme.
        Intent qq = new Intent().setData(Uri.parse("mqqapi://")).setPackage("com.tencent.mobileqq");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.tencent.mobileqq";
        app.activityInfo.name = "QqPay";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(qq, app);
        final List<OrderFinished> delivered = new ArrayList<>();
        SingleGame.setDeliveringGoodsListener(order -> delivered.add(order));

        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        choose(screen, "39");
        confirm(screen);
        // Code 2 while the user is away in the other app: the order waits and nothing is delivered
        // yet.
        TestSdk.await(() -> PayManager.getInstance().getResult().code == 2);
        assertEquals("com.tencent.mobileqq", shadowOf(screen).getNextStartedActivity().getPackage());
        assertTrue(delivered.isEmpty());

        // The user paid in QQ; back in the game, the status screen asks the back end.
        PayRoutes.markPaid(backend, PayManager.getInstance().getPayOrder().getPayId());
        // The inquiry gives each query 2 s of the looper's clock and has 3 rounds: the real wait lets a busy machine
        // answer within them.
        for (int i = 0; i < 300 && delivered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertEquals("m1", delivered.get(0).mark());
        TestSdk.await(() -> "充值成功".equals(text(screen, "m4399_ope_pay_status_subject")));
        screen.onBackPressed();
        assertTrue(flow.finished);
        assertEquals(0, flow.code);
    }

    @Test
    public void youbiPaysFromTheBalanceAndPaymentsBringTheVipUpgrade() throws Exception {
        // A balance of 5 cannot cover 6: the channel label shows the balance, and confirming is
        // refused with a toast.
        PayRoutes.setBalance(backend, state, 5);
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        choose(screen, "0");
        assertEquals("游币 （余额5）", text(screen, "m4399_ope_pay_channel_name"));
        confirm(screen);
        assertEquals("游币余额不足", ShadowToast.getTextOfLatestToast());
        // leave closes this screen, so the next open is not refused as a second recharge.
        flow.leave();

        // 120 covers 100, so the order is an exchange paid from the balance (ac=exchange) and the
        // result is 0 without any pay page.
        PayRoutes.setBalance(backend, state, 120);
        flow = new PayFlow();
        screen = flow.open(game, new Order(100, "m2"));
        choose(screen, "0");
        confirm(screen);
        final RechargeActivity shown = screen;
        TestSdk.await(() -> shown.findViewById(Res.id("m4399_ope_pay_status_subject")) != null);
        assertEquals("exchange", backend.last(PayRoutes.PAY_API).param("ac"));
        assertEquals(0, PayManager.getInstance().getResult().code);

        // 100 yuan paid make the player VIP2: the success screen asks for VIP notices a while later.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null
                || !"VipUpgradeDialog".equals(ShadowDialog.getLatestDialog().getClass().getSimpleName())); i++) {
            // Up to 100 rounds of 1 s of looper time. The dialog is matched by its simple class
            // name, and the loop stops once it is the latest dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        Dialog vip = ShadowDialog.getLatestDialog();
        assertEquals("恭喜升级VIP2", text(vip, "m4399_ope_vip_upgrade_dialog_tv_title"));
        assertEquals("累计充值100元", text(vip, "m4399_ope_vip_upgrade_dialog_tv_desc"));
        // Taking the upgrade closes the dialog and then sends the read request to boxVip-read.
        vip.findViewById(Res.id("m4399_ope_id_btn_vip_upgrade_get")).performClick();
        assertFalse(vip.isShowing());
        TestSdk.await(() -> backend.last("/openapiv2/boxVip-read.html") != null);
    }

    @Test
    public void cardPayChecksTheCardThenWaitsForItsPayment() throws Exception {
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(10, "m1").commodity("gems"));
        // Type 222 opens a card form inside the same screen, titled for game cards, instead of
        // sending an order request.
        choose(screen, "222");
        confirm(screen);
        assertEquals("游戏点卡", text(screen, "m4399_nav_title"));
        ((EditText) screen.findViewById(Res.id("m4399_ope_pay_card_serial"))).setText("1234567890123456");
        ((EditText) screen.findViewById(Res.id("m4399_ope_pay_card_code"))).setText("12345");
        // Each confirm shows a confirmation dialog whose positive button submits. The 5-digit
        // password fails the 16-digit length rule, and only a toast results.
        confirm(screen);
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals("游戏点卡卡号应为16位，密码应为16位，请检查密码", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(Res.id("m4399_ope_pay_card_code"))).setText("6543210987654321");
        confirm(screen);
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // Card orders open an HtmlDialog, not the PayWebCallback that the other channels use.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof cn.m4399.operate.support.app.HtmlDialog);
        Backend.Call order = backend.last(PayRoutes.PAY_API);
        assertEquals("1234567890123456", order.param("kastr"));
        assertEquals("6543210987654321", order.param("kapwd"));
        assertEquals("10", order.param("pay_money"));

        // No payment was marked, so the check leaves the card order processing.
        pageOpens(displayUrl(PayManager.getInstance().getPayOrder().getPayId()));
        TestSdk.await(() -> screen.findViewById(Res.id("m4399_ope_pay_status_order_pid")) != null);
        assertEquals("充值处理中", text(screen, "m4399_ope_pay_status_subject"));
        // The order is in the history, not finished yet.
        ViewGroup bar = screen.findViewById(Res.id("m4399_navigation_bar"));
        // The last child of the navigation bar opens the history list.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gems", text(screen, "m4399_ope_pay_history_commodity"));
        assertEquals("未完成", text(screen, "m4399_ope_pay_history_status"));
    }

    @Test
    public void couponsLowerThePriceTheOrderIsCreatedWith() throws Exception {
        // Of the three coupons only c1 fits 6 yuan: c9 needs 50, and c5 needs 30 and is still
        // waiting to be received, which also drives the receivable tip. 6 minus c1's 2 gives the
        // payable 4.
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c1").put("name", "满5减2").put("quota", 2)
                .put("min_recharge", 5));
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c9").put("name", "满50减10").put("quota", 10)
                .put("min_recharge", 50));
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c5").put("name", "满30减5").put("quota", 5)
                .put("min_recharge", 30).put("receivable", 1));
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        // A coupon waits to be received: its list opens from the tip, and closing it reads the coupons again.
        assertEquals("还有1张优惠券可领取", text(screen, "m4399_ope_pay_success_coupon_tv_tip"));
        screen.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_tip")).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        WebView listPage = list.findViewById(Res.id("m4399_native_webview"));
        assertEquals(COUPON_LIST, shadowOf(listPage).getLastLoadedUrl());
        // The count is taken before dismissing, so the wait can tell a new read from an earlier
        // one.
        int reads = (int) backend.calls.stream().filter(c -> c.path.endsWith("pay-coupon.html")).count();
        list.dismiss();
        TestSdk.await(() -> backend.calls.stream().filter(c -> c.path.endsWith("pay-coupon.html")).count() > reads);
        // The best coupon usable for 6 yuan is chosen.
        assertEquals("4", text(screen, "m4399_ope_pay_order_payable_confirm"));
        assertEquals("已优惠2元", text(screen, "m4399_ope_pay_order_discount_confirm"));
        assertEquals("已选优惠券，抵扣2元", text(screen, "m4399_ope_pay_success_coupon_tv_desc"));

        choose(screen, "126");
        confirm(screen);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PayWebCallback);
        // The coupon is locked before the order is made. The order's mark becomes the game's mark
        // plus -c and the coupon id, so m1 and c1 give m1-cc1, while cp_mark keeps m1.
        assertEquals("c1", backend.last("/openapiv2/gbcoupon-lock.html").param("cid"));
        Backend.Call order = backend.last(PayRoutes.PAY_API);
        assertEquals("4", order.param("pay_money"));
        assertEquals("c1", order.param("coupon_id"));
        assertEquals("m1-cc1", order.param("mark"));
        assertEquals("m1", order.param("cp_mark"));
    }

    @Test
    public void aCouponChosenThatCoversTheOrderPaysItAlone() throws Exception {
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c1").put("name", "满5减2").put("quota", 2)
                .put("min_recharge", 5));
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        choose(screen, "126");
        // The coupon row opens the coupon page in a dialog that holds a WebView.
        screen.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_container")).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview"));
        // The coupon page hands over a coupon of 10 yuan that the user has got there.
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c2").put("name", "10元券").put("quota", 10)
                .put("min_recharge", 0));
        // Calls the page's JavaScript interface by reflection, as the page itself would, choosing
        // c2 with c2 as the only usable coupon.
        Object coupons = shadowOf(page).getJavascriptInterface("opeNativeApi");
        Method select = coupons.getClass().getMethod("couponSelector", String.class);
        select.setAccessible(true);
        select.invoke(coupons, new JSONObject()
                .put("coupon_id", "c2").put("useAbleList", new org.json.JSONArray()
                        .put(new JSONObject().put("id", "c2").put("quota", 10).put("min_recharge", 0))).toString());
        shadowOf(Looper.getMainLooper()).idle();
        // c2's 10 is more than the 6 due, so the payable shows 0 rather than a negative amount.
        assertEquals("0", text(screen, "m4399_ope_pay_order_payable_confirm"));

        // A fully covered order is sent as ac=coupon with use_money set to the full 6, and it
        // succeeds without a pay page.
        confirm(screen);
        TestSdk.await(() -> screen.findViewById(Res.id("m4399_ope_pay_status_subject")) != null);
        Backend.Call order = backend.last(PayRoutes.PAY_API);
        assertEquals("coupon", order.param("ac"));
        assertEquals("6", order.param("use_money"));
        assertEquals("c2", order.param("coupon_id"));
        assertEquals(0, PayManager.getInstance().getResult().code);
    }

    @Test
    public void precheckRefusesOrdersOutsideItsRules() throws Exception {
        // Each row holds money, mark, commodity (null for none) and the expected message. The rows
        // test amounts 0 and 50001 just outside 1 to 50000, an empty mark, a mark with #, a mark
        // of 101 characters, and a commodity of 33 characters against the 32 limit.
        String[][] cases = {
                {"0", "m1", null, "充值金额须在1到50000元之间"},
                {"50001", "m1", null, "充值金额须在1到50000元之间"},
                {"6", "", null, "订单号不能为空"},
                {"6", "m#1", null, "订单号含有非法字符：#"},
                {"6", new String(new char[101]).replace('\0', 'a'), null, "订单号过长"},
                {"6", "m1", "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三", "商品名称不能超过32个字"},
        };
        for (String[] c : cases) {
            PayFlow flow = new PayFlow();
            // Every row is refused inside open with code 5 and no screen; the expected message
            // also serves as the assertion label.
            assertNull(flow.open(game, new Order(Integer.parseInt(c[0]), c[1]).commodity(c[2])));
            assertEquals(c[3], 5, flow.code);
            assertEquals(c[3], flow.message);
        }
        // No row got as far as the pay index request.
        assertNull(backend.last("/openapiv2/pay-index.html"));

        // An open screen also blocks a second call, and the refusal goes to the second callback
        // only.
        PayFlow first = new PayFlow();
        RechargeActivity screen = first.open(game, new Order(6, "m1"));
        PayFlow second = new PayFlow();
        PayManager.getInstance().rechargeByOrder(game, new Order(6, "m2"), second);
        assertEquals(5, second.code);
        assertEquals("充值正在进行中，请勿重复调用", second.message);
        assertEquals(0, first.calls);
    }

    @Test
    public void leavingThePayScreenAsksTheUserToStay() throws Exception {
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        // Back first shows the stay dialog, and its positive button keeps the screen open.
        screen.onBackPressed();
        Dialog stay = ShadowDialog.getLatestDialog();
        assertEquals("确定放弃本次充值吗？", text(stay, "m4399_id_tv_dialog_title"));
        assertEquals("完成充值可得60成长值", text(stay, "m4399_ope_pay_retain_content"));
        stay.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertFalse(screen.isFinishing());

        // leave ends the screen, and the game gets one callback with code 1.
        flow.leave();
        assertTrue(screen.isFinishing());
        assertEquals(1, flow.calls);
        assertEquals(1, flow.code);
    }

    @Test
    public void statusCodesDecideTheResultAndItsScreen() throws Exception {
        // What an inquiry answer means: paid, still processing, or failed with the service's words.
        PayStatusParser inquiry = PayStatusParser.parserFor("126");
        // For type 126, order_stat 1 means paid (0), order_stat 0 or an empty answer means
        // processing (2), and stat error means failed (3).
        assertEquals(0, inquiry.parseStatus(Backend.json("stat", "success", "order_stat", "1")).code());
        assertEquals(2, inquiry.parseStatus(Backend.json("stat", "success", "order_stat", "0")).code());
        assertEquals(2, inquiry.parseStatus(Backend.json()).code());
        assertEquals(3, inquiry.parseStatus(Backend.json("stat", "error", "error", "卡号错误")).code());
        // checkStatus then carries the service's error text.
        assertEquals("卡号错误", inquiry.checkStatus().message());
        // A balance exchange is paid by its own flag.
        assertEquals(0, PayStatusParser.parserFor("0").parseStatus(
                Backend.json("stat", "success", "upstat", "1", "order_stat", "0")).code());

        // What each code shows and tells the game; processing counts as success, the test mode's 41 does not.
        String[] subjects = {"充值成功", "充值已取消", "充值处理中", "充值失败", "充值超时"};
        // Codes 0 to 4 index the subjects array; only 0 and 2 count as success.
        for (int code = 0; code < subjects.length; code++) {
            PayStatus status = new PayStatus(code);
            assertEquals(subjects[code], status.subject);
            assertEquals(code == 0 || code == 2, status.isSuccess());
        }
        // 41 shows the success subject but is not a success; 9, outside 0 to 4, falls back to the
        // failure subject.
        assertEquals("充值成功", new PayStatus(41).subject);
        assertFalse(new PayStatus(41).isSuccess());
        assertEquals("充值失败", new PayStatus(9).subject);
    }

    @Test
    public void channelsOfferedFollowMaintenanceAmountsAndCoupons() throws Exception {
        // Type 54 is put under maintenance, and the expanded channel list labels it so.
        PayRoutes.maintain(backend, "54");
        PayRoutes.addCoupon(backend, state, new JSONObject().put("id", "c1").put("name", "满5减2").put("quota", 2)
                .put("min_recharge", 5));
        PayFlow flow = new PayFlow();
        RechargeActivity screen = flow.open(game, new Order(6, "m1"));
        screen.findViewById(Res.id("m4399_ope_pay_channel_expander")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("维护中", PayFlow.label(screen, "微信支付"));
        // Cards come in 10, 30, 50 and 100 yuan only.
        assertEquals("不支持该金额", PayFlow.label(screen, "游戏点卡"));
        // The web pay channel has no label at all.
        assertNull(PayFlow.label(screen, "网页支付"));
        flow.leave();

        // An order that accepts paying more takes the smallest card at or above it; cards take no coupon.
        flow = new PayFlow();
        screen = flow.open(game, new Order(6, "m2").supportExcess(true));
        screen.findViewById(Res.id("m4399_ope_pay_channel_expander")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The card row marks itself coupon-free, while the default channel still shows 4 after c1.
        assertEquals("不可用券", PayFlow.label(screen, "游戏点卡"));
        assertEquals("4", text(screen, "m4399_ope_pay_order_payable_confirm"));
        choose(screen, "222");
        // 6 rounds up to a card of 10, and c1's 2 is no longer taken off.
        assertEquals("10", text(screen, "m4399_ope_pay_order_payable_confirm"));
        assertEquals("该支付方式不可用券", text(screen, "m4399_ope_pay_success_coupon_tv_desc"));
    }

    @Test
    public void cloudPayHandsTheOrderOfACloudGameToTheGameBox() throws Exception {
        // The back end is set to report the game as running in the cloud. Player 2002 is not the
        // logged-in 1001, and the forwarded uid is 2002.
        PayRoutes.playInCloud(backend);
        UserModel player = TestSdk.user("2002");
        Map<String, String> info = new HashMap<>();
        info.put("money", "6");
        info.put("mark", "cm1");
        info.put("state", player.state);
        info.put("uid", player.uid);
        info.put("server_id", "s9");
        info.put("device", "{\"DEVICE_MODEL\":\"box-tv\"}");
        PayFlow flow = new PayFlow();
        // The cloud order goes out as a broadcast to the game box instead of opening a pay screen,
        // and the callback gets code 42, finished.
        OperateCenter.getInstance().recharge(game, info, flow);
        TestSdk.await(() -> flow.calls > 0);
        assertTrue(flow.finished);
        assertEquals(42, flow.code);
        assertEquals("已转交游戏盒支付", flow.message);
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("PayForCloud.ACTION_CLOUD_PAY", forward.getAction());
        assertEquals("6", forward.getStringExtra("money"));
        assertEquals("cm1", forward.getStringExtra("mark"));
        assertEquals("2002", forward.getStringExtra("uid"));
        assertEquals("s9", forward.getStringExtra("server_id"));
        assertEquals(PayRoutes.GAME_UNION, forward.getStringExtra("game_union"));
        // The passthrough extra is a JSON object, and its source field is checked as given.
        assertEquals(8002, new JSONObject(forward.getStringExtra("passthrough")).getInt("source"));

        // What the cloud host hands in is checked before anything else.
        String[][] cases = {{"money", "0", "云支付订单参数错误"}, {"uid", "", "云支付用户参数错误"},
                {"device", "{}", "云支付设备信息错误"}};
        // Each case copies the valid info and breaks one field; each one is refused with code 5
        // and its own message.
        for (String[] c : cases) {
            Map<String, String> wrong = new HashMap<>(info);
            wrong.put(c[0], c[1]);
            PayFlow refused = new PayFlow();
            OperateCenter.getInstance().recharge(game, wrong, refused);
            assertEquals(c[2], 5, refused.code);
            assertEquals(c[2], refused.message);
        }
    }
}
