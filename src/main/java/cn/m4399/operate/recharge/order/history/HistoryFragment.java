/*
 * Lists the logged-in user's orders from the local order table; each row shows the commodity or
 * payable amount, the creation time, and a colored pay status. initViews reads every row and
 * filters by uid, then hands the matches to an AlAdapter with OrderHolder as the row holder. The
 * empty view is shown when nothing matches.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's orders of the local history, newest first, with their pay status.
 */
public class HistoryFragment extends AbsFragment {

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_pay_history_fragment");
    }

    @Override
    protected String defaultTitle() {
        return Res.getString(Res.string("m4399_ope_pay_history_title"));
    }

    @Override
    protected void initViews() {
        initNavigation();

        // With no user logged in the uid is "", so only rows whose userId is also "" match.
        String uid = ProviderHub.getInstance().getUserModel().uid;
        List<OrderDbModel> orders = new ArrayList<>();
        // The whole table is read and filtered in memory, not queried by userId.
        for (OrderDbModel row : PayManager.getInstance().getHistoryState().table().queryAll()) {
            if (TextUtils.equals(uid, row.userId)) {
                orders.add(row);
            }
        }

        ListView list = findView(Res.id("m4399_ope_pay_history_list"));
        list.setAdapter(new AlAdapter<>(list, orders, OrderHolder.class,
                Res.layout("m4399_ope_pay_history_item")));
        // The empty view is visible only when no order matched, and hidden otherwise.
        setVisibleOrGone(Res.id("m4399_ope_pay_history_empty"), orders.isEmpty());
    }

    static class OrderHolder extends AlViewHolder<OrderDbModel> {
        private TextView commodity;
        private TextView time;
        private TextView status;

        @Override
        protected void initView(View view) {
            commodity = view.findViewById(Res.id("m4399_ope_pay_history_commodity"));
            time = view.findViewById(Res.id("m4399_ope_pay_history_time"));
            status = view.findViewById(Res.id("m4399_ope_pay_history_status"));
        }

        @Override
        protected void bind(int position, OrderDbModel order) {
            // Without a commodity name the payable amount fills a string resource instead;
            // commodity "" with payable 6 shows that text with 6 in it.
            commodity.setText(TextUtils.isEmpty(order.commodity)
                    ? Res.getString(Res.string("m4399_ope_pay_history_money"), order.payable)
                    : order.commodity);
            // createAt is kept as text, so it is turned to a long, with 0 as the fallback
            // argument, before formatting.
            time.setText(AlText.toDate(AlText.toLong(order.createAt, 0), "yyyy-MM-dd HH:mm"));
            // The status code alone picks both the tip text and its color.
            PayStatus ps = new PayStatus(order.status);
            status.setText(ps.historyTipRes);
            status.setTextColor(Res.getColor(ps.color));
        }
    }
}
