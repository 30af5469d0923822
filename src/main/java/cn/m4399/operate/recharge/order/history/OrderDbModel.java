/*
 * Maps an order between three forms: a table row read by column index, an array of insert values,
 * and the OrderFinished handed to the game's delivering listeners. from builds a row for a new
 * order from the logged-in user, the game info, the pay session and the order itself, and marks it
 * pending. OrderHistoryDb saves such rows and finds them again. OrderDeliveryManager calls from
 * when no row exists, then delivers through toFinished.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import cn.m4399.operate.Coupon;
import cn.m4399.operate.Currency;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

/**
 * One row of the order table; the fields are in the table's column order.
 */
class OrderDbModel {
    String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    int money;
    String commodity;
    String mark;
    String passThrough;
    int supportExcess;
    String channelId;
    int payable;
    String payId;
    String couponId;
    String couponName;
    int couponAmount;
    String createAt;
    int status;
    int deliverState;

    /**
     * Indices 0 to 18 follow the same column order that toValues writes; adding a field means
     * changing both methods and the table together.
     */
    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel model = new OrderDbModel();
        model.userId = cursor.getString(0);
        model.userName = cursor.getString(1);
        model.serverId = cursor.getString(2);
        model.gameName = cursor.getString(3);
        model.gameUnion = cursor.getString(4);
        model.money = cursor.getInt(5);
        model.commodity = cursor.getString(6);
        model.mark = cursor.getString(7);
        model.passThrough = cursor.getString(8);
        model.supportExcess = cursor.getInt(9);
        model.channelId = cursor.getString(10);
        model.payable = cursor.getInt(11);
        model.payId = cursor.getString(12);
        model.couponId = cursor.getString(13);
        model.couponName = cursor.getString(14);
        model.couponAmount = cursor.getInt(15);
        model.createAt = cursor.getString(16);
        model.status = cursor.getInt(17);
        model.deliverState = cursor.getInt(18);
        return model;
    }

    static OrderDbModel from(OrderModel order) {
        OrderDbModel model = new OrderDbModel();
        UserModel user = ProviderHub.getInstance().getUserModel();
        AccountInfo info = ProviderHub.getInstance().getConfigData();
        PayConfig config = PayManager.getInstance().getSession();
        model.userId = user.uid;
        model.userName = user.name;
        model.serverId = user.server;
        // Config data or the pay session may be null, and then "" is stored rather than failing.
        model.gameName = info == null ? "" : info.gameInfo.gameName;
        model.gameUnion = config == null ? "" : config.gameUnion;
        model.money = order.origin.money();
        // An order without a commodity stores "", which HistoryFragment replaces with the payable
        // amount.
        model.commodity = order.origin.hasCommodity() ? order.origin.commodity() : "";
        model.mark = order.getMark();
        model.passThrough = order.origin.passthrough();
        // The flag is stored as 1 or 0; toFinished turns it back by comparing with 1.
        model.supportExcess = order.origin.supportExcess() ? 1 : 0;
        model.channelId = order.getChannelId();
        model.payable = order.calcAssign();
        model.payId = order.getPayId();
        // With no coupon, the id and name are "" and the amount is 0.
        Coupon coupon = order.hasCoupon() ? order.getCoupon() : null;
        model.couponId = coupon == null ? "" : coupon.id;
        model.couponName = coupon == null ? "" : coupon.name;
        model.couponAmount = coupon == null ? 0 : coupon.quota;
        // The time is stored as the decimal text of getCreateAt, which HistoryFragment parses back
        // to a long.
        model.createAt = String.valueOf(order.getCreateAt());
        model.status = order.getStatus();
        // Every new row starts pending; OrderDeliveryManager sets it to DELIVERED once a listener
        // accepts it.
        model.deliverState = OrderDeliveryManager.DELIVER_PENDING;
        return model;
    }

    /**
     * Same order as the indices in fromCursor.
     */
    Object[] toValues() {
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess, channelId, payable, payId, couponId, couponName,
                couponAmount, createAt, status, deliverState};
    }

    /**
     * The order as handed to the game, priced in the given currency (none: rate 1).
     */
    OrderFinished toFinished(final Currency currency) {
        // Inside the anonymous subclass, this is the OrderFinished, so row is needed to reach this
        // model's fields.
        final OrderDbModel row = this;
        return new OrderFinished(money, mark) {
            {
                this.commodity = row.commodity;
                this.passthrough = row.passThrough;
                this.supportExcess = row.supportExcess == 1;
                this.userId = row.userId;
                this.userName = row.userName;
                this.serverId = row.serverId;
                this.couponName = row.couponName;
                this.payId = row.payId;
                this.payable = row.payable;
                this.couponAmount = row.couponAmount;
                // With no currency the name is "" and the rate is 1, so amounts pass through
                // unscaled.
                this.cyName = currency == null ? "" : currency.name;
                this.cyRate = currency == null ? 1 : currency.rate;
                // card is true only for channel ids "222" and "160".
                this.card = "222".equals(row.channelId) || "160".equals(row.channelId);
            }
        };
    }

    @Override
    public String toString() {
        // Names, game fields and coupon fields are left out of this text.
        return "OrderDbModel{" +
                "userId='" + userId + '\'' +
                ", money=" + money +
                ", commodity='" + commodity + '\'' +
                ", mark='" + mark + '\'' +
                ", channelId='" + channelId + '\'' +
                ", payable=" + payable +
                ", payId='" + payId + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + status +
                ", deliverState=" + deliverState +
                '}';
    }
}
