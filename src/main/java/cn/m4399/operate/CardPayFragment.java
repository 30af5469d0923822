/*
 * Drives a card payment screen: init shows the action bar with the channel name, the order
 * subject, the serial and code inputs and a grid of selectable amounts. perform asks the user to
 * confirm before the first payment, then hands the order, with both input texts stored as extras,
 * to the subclass's doPay. The confirmed flag is shared between the dialog and the text watcher,
 * and the amount picked in the grid is written back to the shared order through setAssign.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;
import cn.m4399.operate.support.component.ExpandedGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class CardPayFragment extends BaseCouponPresenter implements
        ChannelModel.ChannelConfirmAction {

    private EditText serialInput, codeInput;
    /**
     * True after the user accepts the warning dialog; any edit to either input resets it, so
     * changed card details are always confirmed again.
     */
    private boolean confirmed;

    @Override
    public void init(AbsActivity activity, View content,
                  boolean hasChannels, boolean hasCoupons,
                  StateChangedListener listener, Callback callback) {
        setupActionBar(activity, content).title(getOrder().getChannel().name);
        bindBaseView(content);
        bindInputs(content);
        initMoneyGrid(content);
    }

    @Override
    public void perform(
            final AbsActivity activity, final OrderModel order, final AlListener<PayStatus> callback) {
        // Once confirmed, a repeated perform with unchanged inputs pays straight away without the
        // dialog.
        if (confirmed) {
            doPay(activity, collectCardParams(), callback);
        } else {
            new ConfirmDialog(activity, new AbsDialog.Builder()
                    .title(Res.string("m4399_ope_warning"))
                    .width(Res.dimen("m4399_dialog_width_304"))
                    .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before paying so a retry after this attempt skips the dialog.
                            confirmed = true;
                            dialog.dismiss();
                            // 确认后继续
                            doPay(activity, collectCardParams(), callback);
                        }
                    }), Res.string("m4399_ope_pay_card_confirm_message"))
                    .show();
        }
    }

    /**
     * Writes the current text of both inputs into the order returned by getOrder and returns that
     * same object, so each payment attempt carries the latest input.
     */
    private OrderModel collectCardParams() {
        OrderModel order = getOrder();
        order.putExtra("kastr", serialInput.getText());
        order.putExtra("kapwd", codeInput.getText());
        return order;
    }

    protected final void bindInputs(View content) {
        final TextView confirm =
                (TextView) content.findViewById(Res.id("m4399_ope_pay_view_confirm_text"));
        confirm.setText(Res.string("m4399_ope_pay_confirm"));
        // Starts disabled; the watcher below enables it only when AlText.nonEmpty accepts both
        // inputs.
        confirm.setEnabled(false);

        serialInput = (EditText) content.findViewById(Res.id("m4399_ope_pay_card_serial"));
        codeInput = (EditText) content.findViewById(Res.id("m4399_ope_pay_card_code"));
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmed = false;
                // 提交按钮状态要变变
                boolean match = AlText.nonEmpty(serialInput.getText(), codeInput.getText());
                confirm.setEnabled(match);
            }
        };
        serialInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);

    }

    final protected void initMoneyGrid(final View root) {
        final Order product = getOrder().origin;
        final List<Integer> moneys;
        // With supportExcess, the grid offers every channel amount not below the product price,
        // e.g. price 30 with amounts 10, 30, 50 gives 30 and 50; otherwise it offers only the
        // price itself. If no channel amount qualifies, the grid is empty.
        if (product.supportExcess()) {
            moneys = new ArrayList<>();
            for (Integer money: getOrder().getChannel().getConfirmAction()) {
                if (money >= product.money()) moneys.add(money);
            }
        } else {
            moneys = new ArrayList<>();
            moneys.add(product.money());
        }

        ExpandedGridView view =
                (ExpandedGridView) root.findViewById(Res.id("m4399_ope_pay_card_money_grid"));
        final AlAdapter adapter = new AlAdapter<>(
                view, moneys, MoneyViewHolder.class, Res.layout("m4399_ope_pay_card_money_item"));
        view.setAdapter(adapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderModel order = getOrder();
                Integer money = moneys.get(position);
                // Tapping the amount that is already assigned does nothing; another amount is
                // checked, stored on the order and the order view redrawn.
                if (order.getAssign() != money) {
                    adapter.setItemChecked(position);
                    order.setAssign(money);
                    // 刷新订单信息
                    bindBaseView(root);
                }
            }
        });

        // The preselected cell is the amount already assigned to the order, so the grid reflects
        // it on first display.
        adapter.setDefaultItem(new Prediction<Integer>() {
            @Override
            public boolean test(Integer money) {
                return getOrder().getAssign() == money;
            }
        });
    }

    /**
     * Subclasses submit the payment; the order passed here already holds the card extras from
     * collectCardParams.
     */
    protected abstract void doPay(
            AbsActivity activity, OrderModel order, AlListener<PayStatus> callback);

    /**
     * 选定的产品基本信息
     */
    @Override
    protected void bindBaseView(View content) {
        OrderModel product = getOrder();

        // 订单信息
        TextView commodity = (TextView) content.findViewById(Res.id("m4399_ope_pay_order_commodity"));
        // Called from init and again after each amount change, so the subject shown follows the
        // order's current price.
        commodity.setText(product.getPrice().getSubject());
    }

    static class MoneyViewHolder extends AlViewHolder<Integer> {

        TextView moneyText;

        @Override
        protected void initView(View view) {
            moneyText = (TextView) view.findViewById(Res.id("m4399_item_view_container"));
        }

        @Override
        protected void bind(int position, Integer money) {
            // The label is the amount followed by the localized unit string, e.g. 50 becomes "50"
            // plus that unit.
            String moneyDesc = money + Res.getString(Res.string("m4399_ope_yuan"));
            moneyText.setText(moneyDesc);
        }
    }
}
