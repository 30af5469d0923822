package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayApiConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands paid orders to the game's delivering listeners. An order stays pending in the table until
 * a listener accepts it, and pending orders are handed on again when a listener is added; those
 * still processing are first inquired once.
 */
public class OrderDeliveryManager {
    static final int DELIVER_PENDING = 0;
    static final int DELIVERED = 1;

    private final OrderHistoryDb history;
    private final List<SingleGame.OnDeliveringGoodsListener> listeners = new CopyOnWriteArrayList<>();

    public OrderDeliveryManager(OrderHistoryDb history) {
        this.history = history;
    }

    /**
     * A listener added before init gets the pending orders once they can be read, at start-up (redeliver).
     */
    public void addListener(SingleGame.OnDeliveringGoodsListener listener) {
        listeners.add(listener);
        if (ProviderHub.getInstance().isContextReady()) {
            redeliver();
        }
    }

    public void dispatch(OrderModel order) {
        OrderDbModel row = history.find(order.getMark(), order.getPayId());
        deliver(row == null ? OrderDbModel.from(order) : row);
    }

    public void redeliver() {
        for (OrderDbModel row : history.table().queryUndelivered()) {
            if (row.deliverState != DELIVER_PENDING) {
                continue;
            }
            if (row.status == 0) {
                deliver(row);
            } else {
                inquire(row);
            }
        }
    }

    private void inquire(final OrderDbModel row) {
        String url = String.format(Locale.US, "%s?ac=display&porder=%s", PayApiConfig.payApi, row.payId);
        Request.get().api(url).loggable(PayManager.LOG).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    AlResult<Void> status = PayStatusParser.parserFor(row.channelId).parseStatus(result.data().json());
                    if (status.code() != row.status) {
                        row.status = status.code();
                        history.table().updateStatus(row.payId, row.status, row.deliverState);
                    }
                    deliver(row);
                }
            }
        });
    }

    /**
     * Only a paid order, not yet delivered, goes to the listeners; it is delivered once any of
     * them accepts it.
     */
    private void deliver(OrderDbModel row) {
        if (row.status != 0 || row.deliverState != DELIVER_PENDING || listeners.isEmpty()) {
            return;
        }
        PayConfig config = PayManager.getInstance().getSession();
        OrderFinished order = row.toFinished(config == null ? null : config.currency);
        boolean delivered = false;
        for (SingleGame.OnDeliveringGoodsListener listener : listeners) {
            delivered |= listener.onDelivering(order);
        }
        PayManager.LOG.v("Deliver order {0}: {1}", row, delivered);
        if (delivered) {
            row.deliverState = DELIVERED;
            history.table().updateStatus(row.payId, row.status, DELIVERED);
            OrderNotifier.deliver(row);
        }
    }
}
