/*
 * Builds and refreshes the pay screen: the channel list, order info, amounts, the coupon selector
 * row and a separate coupon tip row. init binds everything once. refreshPayView rebinds the screen
 * from the current order and the cached pay config. It runs again after channel changes, coupon
 * picks and pay-info reloads made by the listener classes, which reach into this presenter's
 * package-private fields. Those fields hold the open dialogs, the manual-selection flag that stops
 * automatic coupon replacement, and whether the tip row currently opens the coupon list.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Presenter to init the view of pay-success.
 */
public class PaySuccessPresenter extends BaseCouponPresenter {
    /**
     * Comes from init and becomes true when the user picks a coupon in the selector. While it is
     * true, pay-info reloads keep the order's coupon and the auto-selected tip is not shown.
     */
    boolean manualSelected;
    /**
     * Whether all channels are listed. It is passed to StateChangedListener on a channel change
     * and is set to true by the expander.
     */
    private boolean channelExpanded;
    /**
     * The coupon list dialog last opened, if any. CouponListClickListener checks it so that a
     * second dialog is not opened.
     */
    CouponListDialog listDialog;
    /**
     * Receives each coupon change with a flag: true for an automatic assignment, false for a
     * manual pick.
     */
    Callback resultCallback;
    /**
     * Checked by CouponSelectorClickListener to avoid a second dialog, and dismissed when another
     * channel is picked.
     */
    CouponSelectorDialog selectorDialog;
    /**
     * True after showCouponEntry makes the tip row the receivable-coupon entry, and false after
     * showAutoSelectedCoupon takes it over. A manual pick hides the row only while this is false.
     */
    boolean couponListEnabled;

    /**
     * Nothing happens unless the order and its origin exist. The origin amount is handed on so
     * that the chained second query uses the same money.
     */
    final void queryPayInfo(final Activity activity, final View view) {
        final PayManager manager = PayManager.getInstance();
        if (getOrder() != null && getOrder().origin != null) {
            final int money = getOrder().origin.money();
            manager.getChannelStoreCopy().queryPayInfo(money, new PayInfoRefreshListener(this, activity, view, manager, money));
        }
    }

    /**
     * Only the selector row is rebound here. The separate tip row is left to showCouponEntry,
     * showAutoSelectedCoupon and setCouponEntryVisibility.
     */
    final void refreshPayView(final Activity activity, final View view) {
        bindOrderInfo(view);
        bindBaseView(view);
        bindAmountView(view);
        bindCouponEntry(activity, view);
    }

    /**
     * Bind order info into the content view.
     *
     * @param view Content view.
     */

    private void bindOrderInfo(final View view) {
        final RechargeInfo.VipInfo orderInfo = PayManager.getInstance().getPayConfig().getOrderInfo();
        new OrderInfoBinder().bind((ViewGroup) view, orderInfo);
    }

    private void bindAmountView(final View view) {
        final OrderModel order = getOrder();

        final int payable = order.origin.money();
        // Deduction is the origin amount minus the amount after the coupon. For example, 600
        // payable with calcAssign returning 500 gives 100, which shows the struck-through original
        // and both discount texts. A value of 0 or less hides them.
        final int deduction = (payable - order.calcAssign());
        // deduction bar
        if (deduction > 0) {
            TextView origin = view.findViewById(Res.id("m4399_ope_pay_order_origin"));
            origin.setText(Res.getString(Res.string("m4399_ope_pay_order_payable_short"),
                    payable));

            Paint paint = origin.getPaint();
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // remove-line.
            // This second call replaces the flags set by the first one, keeping strike-through and
            // adding anti-aliasing.
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // remove-line with anti-aliasing.

            TextView bar = view.findViewById(Res.id("m4399_ope_pay_order_discount"));
            bar.setText(Res.getString(Res.string("m4399_ope_pay_order_discount_short"),
                    deduction));
        }

        // Show or hide DeductionBar when coupon selected.
        View container = view.findViewById(Res.id("m4399_ope_pay_order_money_container"));
        container.setVisibility(deduction > 0 ? View.VISIBLE : View.GONE);

        // update ConfirmButton.
        TextView price = view.findViewById(Res.id("m4399_ope_pay_order_payable_confirm"));
        // The confirm button shows the amount after the coupon, not the origin amount.
        price.setText(String.valueOf(order.calcAssign()));

        // discount
        TextView discount = view.findViewById(Res.id("m4399_ope_pay_order_discount_confirm"));
        if (deduction > 0) {
            discount.setVisibility(View.VISIBLE);
            discount.setText(Res.getString(Res.string("m4399_ope_pay_order_discount_short"),
                    deduction));
        } else {
            discount.setVisibility(View.GONE);
            // The size is in sp and is applied only when there is no discount line.
            price.setTextSize(24f);
        }
    }

    private View.OnClickListener createSelectorListener(final Activity activity, final View view) {
        return new CouponSelectorClickListener(this, activity, view);
    }

    final void showAutoSelectedCoupon(final View view) {
        // Without a coupon on the order, both the row and couponListEnabled are left as they were.
        if (getOrder().hasCoupon()) {
            LinearLayout layout = setCouponEntryVisibility(view, View.VISIBLE);

            TextView tip = view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView arrow = view.findViewById(Res.id("m4399_ope_pay_success_coupon_iv_tip"));
            tip.setText(Res.getString(Res.string("m4399_ope_coupon_auto_selected")));
            tip.setTextColor(Res.getColor(Res.color("m4399_ope_pay_orange_ffa92d")));
            Drawable drable = Res.getDrawable(Res.drawable("m4399_ope_pay_finger_2"));
            drable.setBounds(0, 0, drable.getMinimumWidth(), drable.getMinimumHeight());
            tip.setCompoundDrawables(drable, null, null, null);
            arrow.setVisibility(View.GONE);
            // The row is disabled so that tapping the auto-selected tip does nothing.
            layout.setEnabled(false);

            couponListEnabled = false;
        }
    }

    @Override
    public void init(final AbsActivity activity, final View view, final boolean isChannelExpanded, final boolean manualSelected, final StateChangedListener listener, final Callback callback) {
        // The flags are stored before any binding because bindChannelList and the coupon logic
        // below read them.
        this.channelExpanded = isChannelExpanded;
        this.manualSelected = manualSelected;
        this.resultCallback = callback;

        setupActionBar(activity, view).title(Res.string("m4399_ope_pay_action_4399"))
                .toolsLayout(Res.layout("m4399_ope_pay_faq_entry_short"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FaqFragment.open(activity);
                    }
                });

        bindChannelList(activity, view, listener);

        refreshPayView(activity, view);

        // This assumes the order has a channel. Channels that exclude coupons skip both tip
        // variants.
        if (!getOrder().getChannel().isCouponExcluded()) {
            if (!manualSelected) {
                // Show auto selected coupon tip.
                showAutoSelectedCoupon(view);
            }
            // Show the entry of more coupons to receive.
            if (PayManager.getInstance().getPayConfig().hasCoupon()) {
                // When both apply, the receivable entry is drawn second and replaces the
                // auto-selected tip's text, icon and enabled state.
                showCouponEntry(activity, view);
            }
        }
    }

    private void bindChannelList(final Activity activity, final View view, final StateChangedListener listener) {
        // Ranks are built around the order's current channel id. getRanks returns the short or the
        // full list depending on channelExpanded.
        final ChannelRankList ranks = new ChannelRankList(getOrder().getChannelId());
        final ListView listView = view.findViewById(Res.id("m4399_ope_pay_channel_list"));
        final AlAdapter<ChannelRank> adapter = new AlAdapter<>(listView,
                ranks.getRanks(channelExpanded),
                PayChannelViewHolder.class,
                Res.layout("m4399_ope_pay_channel_item"));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ChannelRank channel = adapter.getItem(position);
                // Tapping a group that already contains the current channel does nothing;
                // otherwise the group's first leaf becomes the channel.
                if (!channel.hasLeaf(getOrder().getChannelId())) {
                    adapter.setItemChecked(position);

                    onChannelSelected(activity, view, channel.firstLeaf(), listener);
                    // Make sure dismissing the previous dialog even if it is hidden after rotation.
                    if (selectorDialog != null && selectorDialog.isShowing()) {
                        selectorDialog.dismiss();
                    }
                }
            }
        });

        // The default item is the rank flagged defaultOne. The second prediction disables ranks
        // whose channel is not supported.
        adapter.setDefaultItem(new Prediction<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.defaultOne;
            }
        });
        adapter.setEnablePrediction(new Prediction<ChannelRank>() {
            @Override
            public boolean test(ChannelRank channelRank) {
                return channelRank.isSupported();
            }
        });

        final TextView expander = view.findViewById(Res.id("m4399_ope_pay_channel_expander"));
        // The expander is hidden when the list is already expanded or nothing overflows the short
        // list, and the list then gets 6dp of bottom padding.
        if (channelExpanded || ranks.overflow.isEmpty()) {
            expander.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, Res.dip2px(6));
        } else {
            // For Click
            setOnClick(view, Res.id("m4399_ope_pay_channel_expander"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    listView.setPadding(0, 0, 0, Res.dip2px(6));
                    // Overflow ranks are appended only once, because the expander hides itself on
                    // the first tap.
                    adapter.append(ranks.overflow);
                    channelExpanded = true;
                }
            });
        }
    }

    /**
     * When canRecharge() is true, the tip row is hidden instead of being set up.
     */
    final void showCouponEntry(final Activity activity, final View view) {
        if (PayManager.getInstance().canRecharge()) {
            setCouponEntryVisibility(view, View.GONE);
        } else {
            LinearLayout layout = setCouponEntryVisibility(view, View.VISIBLE);
            // Marks the row as the coupon-list entry so that a later manual pick does not hide it.
            couponListEnabled = true;

            layout.setOnClickListener(new CouponListClickListener(this, activity, view));
            layout.setEnabled(true);

            // The tip text is formatted with the receivable tip from the cached coupon group.
            TextView tip = view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView arrow = view.findViewById(Res.id("m4399_ope_pay_success_coupon_iv_tip"));
            tip.setText(Res.getString(Res.string("m4399_ope_coupon_more_receiver"),
                    PayManager.getInstance().getPayConfig().getCouponInfo().receivable.tip));
            tip.setTextColor(Res.getColor(Res.color("m4399_ope_color_ff5b45")));
            Drawable drable = Res.getDrawable(Res.drawable("m4399_ope_pay_finger_1"));
            drable.setBounds(0, 0, drable.getMinimumWidth(), drable.getMinimumHeight());
            tip.setCompoundDrawables(drable, null, null, null);
            arrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks one of the five styles for the selector row and then makes the row open the coupon
     * selector. In the canRecharge case the method returns before that listener is attached,
     * leaving the row disabled.
     */
    private void bindCouponEntry(final Activity activity, final View view) {
        final OrderModel order = getOrder();
        // Coupons are disabled in bz mode.
        if (PayManager.getInstance().canRecharge()) {
            // Precedence runs in this order: canRecharge, then channel exclusion, then coupon
            // availability.
            applyCouponStyle(5, null, view,
                    Res.getString(Res.string("m4399_ope_pay_coupon_disabled_bz_mode")));
            return;
        } else if (order.getChannel() != null && order.getChannel().isCouponExcluded()) {
            applyCouponStyle(5, null, view,
                    Res.getString(Res.string("m4399_ope_pay_coupon_money_unavailable")));
        } else {
            // With coupons available, a coupon already on the order gives style 1 when it has an
            // icon title and style 2 when it does not. Otherwise the count of usable coupons picks
            // style 3 (2 coupons shows the count text), or style 4 when the count is 0.
            if (getCouponData().hasAvailable()) { // Has coupon available
                if (order.hasCoupon()) {
                    Coupon coupon = order.getCoupon();
                    applyCouponStyle(
                            TextUtils.isEmpty(coupon.iconTitle) ?
                                    2 :
                                    1,
                            coupon, view, Res.getString(
                                    Res.string("m4399_ope_pay_coupon_selected"),
                                    coupon.quota));
                } else {
                    int couponCount = getAvailableCoupons().size();
                    boolean hasAvailable = couponCount > 0;
                    applyCouponStyle(
                            hasAvailable ? 3 :
                                    4,
                            null, view, hasAvailable ?
                                    Res.getString(
                                            Res.string("m4399_ope_pay_coupon_available_fmt"),
                                            couponCount) :
                                    Res.getString(
                                            Res.string("m4399_ope_pay_coupon_none_available")));
                }
            } else { // There's no coupon is available.
                applyCouponStyle(4, null, view,
                        Res.getString(Res.string("m4399_ope_pay_coupon_none_available")));
            }
        }

        (view.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_container"))).setOnClickListener(createSelectorListener(activity, view));
    }

    /**
     * Styles: 1 selected coupon with icon, 2 selected coupon without icon,
     * 3 coupons available, 4 no coupon available, 5 coupon disabled.
     */
    private void applyCouponStyle(int style, Coupon coupon, View view, String description) {
        // Only style 5 disables the row. Any other style number changes only the description text.
        View container = view.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_container"));
        TextView vipIcon = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_icon"));
        TextView tip = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_desc"));
        TextView arrow = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_arrow"));

        tip.setText(description);
        switch (style) {
            case 2:
                container.setEnabled(true);
                tip.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffa92d")));
                tip.setBackground(null);
                arrow.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.GONE);
                break;
            case 1:
                container.setEnabled(true);
                tip.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffa92d")));
                tip.setBackground(null);
                arrow.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.VISIBLE);
                vipIcon.setText(coupon.iconTitle);
                // Icon types 1, 3 and 9 use the plain icon shape, and every other type uses the
                // vip shape.
                vipIcon.setBackgroundResource((coupon.iconType == 1 || coupon.iconType == 3 || coupon.iconType == 9) ?
                        Res.drawable("m4399_ope_pay_coupon_shape_icon") :
                        Res.drawable("m4399_ope_pay_coupon_shape_icon_vip"));
                break;
            case 3:
                container.setEnabled(true);
                vipIcon.setVisibility(View.GONE);
                tip.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffffff")));
                tip.setBackgroundResource(Res.drawable("m4399_ope_pay_coupon_tip_shape_icon"));
                arrow.setVisibility(View.VISIBLE);
                break;
            case 4:
                container.setEnabled(true);
                vipIcon.setVisibility(View.GONE);
                tip.setTextColor(Res.getColor(Res.color("m4399_rec_color_disabled")));
                tip.setBackground(null);
                arrow.setVisibility(View.VISIBLE);
                break;
            case 5:
                container.setEnabled(false);
                tip.setTextColor(Res.getColor(Res.color("m4399_rec_color_disabled")));
                tip.setBackground(null);
                arrow.setVisibility(View.GONE);
                vipIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Controls the separate tip row, not the selector container, and returns the row so callers
     * can style it.
     */
    LinearLayout setCouponEntryVisibility(final View view, final int visibility) {
        final LinearLayout layout = view.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_tip"));
        layout.setVisibility(visibility);
        return layout;
    }

    private void onChannelSelected(final Activity activity, final View view, final String channelId, final StateChangedListener listener) {
        // Notified before the redraw, with the chosen leaf id and whether the channel list is
        // expanded.
        listener.onChanged(channelId, channelExpanded);

        final OrderModel order = getOrder();
        refreshPayView(activity, view);

        // Follows PayInfoResultListener's tip-row choice, except that a manual pick leaves the row
        // unchanged instead of hiding it.
        if (order.getChannel().isCouponExcluded()) {
            setCouponEntryVisibility(view, View.GONE);
        } else {
            if (PayManager.getInstance().getPayConfig().hasCoupon()) { // More coupons to receive.
                showCouponEntry(activity, view);
            } else {
                if (!manualSelected) {
                    showAutoSelectedCoupon(view);
                }
            }
        }
    }
}
