package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;

import cn.m4399.operate.OrderModel;

/**
 * Local history of the orders paid on this device, kept for a week.
 */
public class OrderHistoryDb {
    private static final String DB_NAME = "m4399_ope_pay_orders.db";
    private static final String TABLE_NAME = "pay_orders";
    private static final int EXPIRE_MILLIS = 7 * 24 * 60 * 60 * 1000;

    private OrderTable table;

    /**
     * Opened on first use, when the application context is ready.
     */
    synchronized OrderTable table() {
        if (table == null) {
            table = new OrderTable(DB_NAME, TABLE_NAME, EXPIRE_MILLIS);
        }
        return table;
    }

    public void saveOrder(OrderModel order) {
        table().insert(OrderDbModel.from(order));
    }

    /**
     * Records the latest status of the order; whether the goods reached the game is kept.
     */
    public void markDelivered(OrderModel order) {
        OrderDbModel row = find(order.getMark(), order.getPayId());
        int deliverState = row == null ? OrderDeliveryManager.DELIVER_PENDING : row.deliverState;
        table().updateStatus(order.getPayId(), order.getStatus(), deliverState);
    }

    public void removeOrder(String payId) {
        table().deleteByPayId(payId);
    }

    OrderDbModel find(String mark, String payId) {
        for (OrderDbModel row : table().queryByMark(mark)) {
            if (TextUtils.equals(row.payId, payId)) {
                return row;
            }
        }
        return null;
    }
}
