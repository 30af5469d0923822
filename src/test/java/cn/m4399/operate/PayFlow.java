package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.coupon.NoticeScheduler;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.Res;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubs.backend.Backend;

/**
 * Drives a recharge as a user does: the recharge screen that OperateCenter.recharge opens, a channel chosen, the pay
 * button, the pay page of the channel; and what the recharge listener was told.
 */
final class PayFlow implements OperateCenter.OnRechargeFinishedListener {
    /**
     * Set by open and used by leave, so leave works only after open has returned a screen.
     */
    private ActivityController<RechargeActivity> screen;
    /**
     * Counts every report, so a test can tell a listener never told from one told twice; the
     * fields below keep only the last report.
     */
    int calls;
    boolean finished;
    int code;
    String message;

    @Override
    public void onRechargeFinished(boolean finished, int code, String message) {
        calls++;
        this.finished = finished;
        this.code = code;
        this.message = message;
    }

    /**
     * A fresh back end, and the process-wide pay manager as a fresh app has it: no recharge going on, no pay config,
     * no order history open, no delivering listener, no VIP notice scheduled.
     */
    static Backend backend() throws Exception {
        Backend backend = TestSdk.backend();
        // Private fields are reset by name. A renamed field fails here with NoSuchFieldException
        // instead of leaking state into the next test.
        PayManager pay = PayManager.getInstance();
        set(pay, "rechargeInProgress", false);
        set(pay, "rechargeListener", null);
        set(pay, "payResult", null);
        set(pay, "payOrder", null);
        pay.setCloudPay(false);
        pay.reset();
        set(pay.getHistoryState(), "table", null);
        ((List<?>) get(pay.getRechargeHistory(), "listeners")).clear();
        // The VIP notice schedule that a success screen of an earlier test started.
        Field scheduled = NoticeScheduler.class.getDeclaredField("requesting");
        // The field is static, so it is set with a null owner; the set helper cannot do that, as
        // it takes the class from its owner.
        scheduled.setAccessible(true);
        scheduled.set(null, false);
        return backend;
    }

    /**
     * Starts the recharge and gives the recharge screen it opens (null when the recharge ended before it).
     */
    RechargeActivity open(Activity game, Order order) throws Exception {
        OperateCenter.getInstance().recharge(game, order, this);
        // Waits for either outcome, since a refused recharge reports without opening anything.
        // peek leaves the intent in place for the get that follows.
        TestSdk.await(() -> calls > 0 || shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // setup takes the screen through create, start and resume; idling then runs what that
        // posted to the main looper.
        screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Leaves the recharge screen as the user does: back, and "give up" in the dialog that asks to stay.
     */
    void leave() {
        screen.get().onBackPressed();
        // The stay dialog must be the latest one shown, or this clicks in another dialog.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
        screen.destroy();
    }

    /**
     * The label beside a channel of the list, or null.
     */
    static String label(RechargeActivity screen, String channelName) {
        ListView list = screen.findViewById(Res.id("m4399_ope_pay_channel_list"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a new row each time, so the row reflects the adapter's
            // current data.
            View row = list.getAdapter().getView(i, null, list);
            if (channelName.equals(((TextView) row.findViewById(Res.id("m4399_ope_pay_channel_name"))).getText().toString())) {
                TextView label = row.findViewById(Res.id("m4399_ope_pay_channel_label_text"));
                // A row without a label view gives null, as does a name that no row has.
                return label == null ? null : label.getText().toString();
            }
        }
        return null;
    }

    /**
     * Picks a channel in the list, shown whole first.
     */
    static void choose(RechargeActivity screen, String channelId) {
        View more = screen.findViewById(Res.id("m4399_ope_pay_channel_expander"));
        if (more.getVisibility() == View.VISIBLE) {
            // Folded channels are not items of the adapter until the list is expanded.
            more.performClick();
        }
        ListView list = screen.findViewById(Res.id("m4399_ope_pay_channel_list"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // There is no break, so every rank holding the channel is clicked and the last one
            // wins.
            if (((ChannelRank) list.getAdapter().getItem(i)).hasLeaf(channelId)) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the screen's confirm button; the button ignores taps within two seconds of the last, so the clock moves on
     * first.
     */
    static void confirm(RechargeActivity screen) {
        // Three seconds clears the two-second window. Timers due in that span run too, so each
        // confirm moves the clock on by three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(Res.id("m4399_ope_pay_view_confirm_text")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(Res.id(id))).getText().toString();
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    /**
     * The page of the latest dialog opens the url, as the pay page does when it is done.
     */
    static void pageOpens(String url) {
        WebView page = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_native_webview"));
        // The client is called directly, so the page loads nothing; the return value is ignored.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String displayUrl(String payId) {
        // The pay id is appended as given, without URL encoding.
        return "https://pay.sdk-vendor.example/sdk_pay_notify.php?ac=display&porder=" + payId;
    }

    static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the owner's own runtime class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
