/*
 * Robolectric tests of the local order history. An OrderTable keeps orders with a payment status
 * and a delivery state, and paid, undelivered orders are delivered to the listener the game sets
 * through SingleGame. The history and its listeners live in the process-wide PayManager, so setUp
 * resets the back end, initialises AlContext and uses reflection to drop the table and clear the
 * listeners. The first test seeds rows and expects the processing orders to be checked with the
 * back end and the paid ones handed on and marked delivered. The second shows that a listener
 * added before init gets earlier orders once init runs. The third covers expiry on reopen,
 * newest-first order, updates and deletes.
 */
package cn.m4399.operate.recharge.order.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.Backend;
import stubs.backend.PayRoutes;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The back end is started and reset directly, without the SDK being initialised, because
        // the first and third tests need no init.
        backend = Backend.start();
        backend.reset();
        // AlContext needs the application before the history can open its database.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("operate"));
        // The history and its listeners live in the process-wide pay manager: each test starts with none.
        OrderHistoryDb history = PayManager.getInstance().getHistoryState();
        set(history, "table", null);
        ((List<?>) get(PayManager.getInstance().getRechargeHistory(), "listeners")).clear();
    }

    @Test
    public void paidOrdersLeftUndeliveredGoToTheGamesListener() throws Exception {
        // Rows are inserted with decreasing createAt, so P1 is the newest and P5 the oldest.
        OrderTable table = PayManager.getInstance().getHistoryState().table();
        long now = System.currentTimeMillis();
        // Of the rows, P1 is paid but undelivered, P4 failed and P5 already delivered; P2 and P3
        // are still processing (status 2).
        table.insert(row("P1", "m-paid", 0, OrderDeliveryManager.DELIVER_PENDING, now));
        table.insert(row("P2", "m-confirmed-now", 2, OrderDeliveryManager.DELIVER_PENDING, now - 1));
        table.insert(row("P3", "m-unpaid", 2, OrderDeliveryManager.DELIVER_PENDING, now - 2));
        table.insert(row("P4", "m-failed", 3, OrderDeliveryManager.DELIVER_PENDING, now - 3));
        table.insert(row("P5", "m-delivered", 0, OrderDeliveryManager.DELIVERED, now - 4));
        // P2 has been paid since; the back end does not know P3.
        PayRoutes.markPaid(backend, "P2");

        final List<OrderFinished> delivered = new ArrayList<>();
        // Setting the listener is what starts delivery; returning true tells the SDK the goods
        // were handed over.
        SingleGame.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished order) {
                delivered.add(order);
                return true;
            }
        });
        // Processing orders are asked about first (P2, P3); the paid one among them is handed on too.
        await(() -> delivered.size() >= 2 && table.queryByMark("m-unpaid")[0].status != 2);

        // Exactly two deliveries: P1, which was already paid, and P2, which the back end confirms.
        // P3, P4 and P5 are not delivered.
        assertEquals(2, delivered.size());
        assertEquals("m-paid", delivered.get(0).mark());
        assertEquals("m-confirmed-now", delivered.get(1).mark());
        assertEquals(6, delivered.get(1).money());
        assertEquals("gems", delivered.get(1).commodity());
        // One back-end call each for the two processing orders, P2 and P3.
        assertEquals(2, backend.calls.size());
        OrderDbModel[] rows = table.queryByMark("m-confirmed-now");
        // The confirmed order is stored as paid (status 0) and delivered, so it is not handed on
        // again.
        assertEquals(0, rows[0].status);
        assertEquals(OrderDeliveryManager.DELIVERED, rows[0].deliverState);
        // The order the back end does not know ends with status 3, the same as the failed row.
        assertEquals(3, table.queryByMark("m-unpaid")[0].status);
        // A failed order stays pending and is never passed to the listener.
        assertEquals(OrderDeliveryManager.DELIVER_PENDING, table.queryByMark("m-failed")[0].deliverState);

        // A later listener gets nothing that was delivered already.
        final List<OrderFinished> again = new ArrayList<>();
        SingleGame.setDeliveringGoodsListener(order -> again.add(order));
        // Idle, sleep, idle: background work gets time to post, then its posted callbacks run;
        // nothing arrives because both orders are already delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isEmpty());
    }

    @Test
    public void ordersPaidInAnEarlierSessionReachAListenerAddedBeforeInitOnceInitRuns() throws Exception {
        // Gives this test a back end for the init that runs later.
        TestSdk.backend();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("operate"));
        PayManager.getInstance().getHistoryState().table().insert(
                row("P9", "m-earlier", 0, OrderDeliveryManager.DELIVER_PENDING, System.currentTimeMillis()));
        // The game starts again and adds its listener before init: the SDK has no context yet.
        Field context = AlContext.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        final List<OrderFinished> delivered = new ArrayList<>();
        SingleGame.setDeliveringGoodsListener(order -> delivered.add(order));
        // With no context the new listener gets nothing at first; delivery waits for init.
        assertTrue(delivered.isEmpty());

        TestSdk.init(TestSdk.activity());
        await(() -> !delivered.isEmpty());
        assertEquals("m-earlier", delivered.get(0).mark());
    }

    @Test
    public void theTableDropsOrdersOlderThanItsExpiryAndListsNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // The third argument is the expiry in milliseconds, here 60 seconds.
        OrderTable table = new OrderTable("expiry.db", "orders", 60 * 1000);
        table.insert(row("old", "m1", 0, 0, now - 61 * 1000));
        table.insert(row("new", "m2", 2, 0, now - 1000));
        table.insert(row("newer", "m3", 3, 0, now));
        // A second row with an existing payId does not add a row: the count stays 3 and the first
        // row (mark m3) is the one kept.
        table.insert(row("newer", "m4", 0, 0, now));
        // The 61-second-old row is still counted because expiry is not applied to a table that is
        // already open.
        assertEquals(3, table.queryAll().length);

        // Reopening with the same 60-second expiry drops the row made 61 seconds ago, leaving two.
        OrderTable reopened = new OrderTable("expiry.db", "orders", 60 * 1000);
        OrderDbModel[] all = reopened.queryAll();
        assertEquals(2, all.length);
        // Rows come newest first by createAt, so "newer" (now) precedes "new" (one second ago).
        assertEquals("newer", all[0].payId);
        assertEquals("m3", all[0].mark);
        assertEquals("new", all[1].payId);
        assertEquals(1, reopened.queryUndelivered().length);
        assertEquals(2, reopened.queryDelivered().length);

        // Updates by payId: both the status and the delivery state of that order change.
        reopened.updateStatus("new", 0, OrderDeliveryManager.DELIVERED);
        assertEquals(0, reopened.queryByMark("m2")[0].status);
        // Deleting by payId removes the remaining "newer" row, so one row is left.
        reopened.deleteByPayId("newer");
        assertEquals(1, reopened.queryAll().length);
    }

    /**
     * Builds a row with a fixed user, amount, commodity and channel; createAt is stored as the
     * text of the epoch milliseconds.
     */
    private static OrderDbModel row(String payId, String mark, int status, int deliverState, long createAt) {
        OrderDbModel row = new OrderDbModel();
        row.userId = "1001";
        row.money = 6;
        row.payable = 6;
        row.commodity = "gems";
        row.mark = mark;
        row.channelId = "126";
        row.payId = payId;
        row.createAt = String.valueOf(createAt);
        row.status = status;
        row.deliverState = deliverState;
        return row;
    }

    /**
     * Tries up to 1000 times, running the main looper and sleeping 10 ms each time (about 10
     * seconds), then asserts the condition one last time.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
