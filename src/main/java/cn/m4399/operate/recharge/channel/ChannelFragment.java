/*
 * Shows the payment screen for the chosen channel and starts the payment when the confirm button
 * is tapped. The channel model built in AbsPayFragment supplies the layout, the view inflator, the
 * button text and the confirm action. The inflator reports channel switches through onChanged and
 * coupon results through onComplete. A payment result replaces this fragment with
 * PayStatusFragment, or waits in pendingResult until onResume if the fragment is not resumed.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.PayRetainDialogs;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.StringUtil;
import cn.m4399.operate.StateChangedListener;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.Callback;

public class ChannelFragment extends AbsPayFragment implements
        StateChangedListener,
        Callback {
    boolean autoPay;
    boolean hasError;
    private String orderId;
    AlResult<PayStatus> pendingResult;

    @Override
    protected int getLayoutId() {
        // This is reached when the state was invalid: the payment fails with a broken-state
        // message and 0 is returned in place of a layout id.
        if (channelModel == null) {
            PayManager.getInstance().failWithCode(getActivity(), Res.string("m4399_error_broken_state"));
            return 0;
        }
        return channelModel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity ctx = (AbsActivity) getActivity();
        channelModel.getInflator().init(ctx, contentView, autoPay, hasError, this, this);

        // Only the first call takes the order's coupon id; later calls keep the value set by
        // onChanged or onComplete.
        if (orderId == null) {
            orderId = PayManager.getInstance().getPayOrder().getCouponId();
        }

        setupPayButton();
        ClickEventReporter.reportEvent(101);
    }

    protected void setupPayButton() {
        setTextRes(Res.id("m4399_ope_pay_view_confirm_text"), channelModel.getConfirmTextId());
        setOnClick(Res.id("m4399_ope_pay_view_confirm_text"), new View.OnClickListener() {
            long lastClickTime;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // Taps within 2000 ms of the previous tap are ignored, and every tap, ignored or
                // not, resets lastClickTime. So taps at 0, 1500 and 3000 ms start only one
                // payment.
                if (now - lastClickTime > 2000) {
                    AbsActivity activity = (AbsActivity) getActivity();
                    channelModel.getConfirmAction().perform(activity, payOrder,
                            new AlListener<PayStatus>() {
                                @Override
                                public void onFinished(AlResult<PayStatus> result) {
                                    PayManager.LOG.v("*************: {0}, fragment resumed? {1}, isForeground: {2}",
                                            result, isResumed(), App.isForeground());
                                    // A result that arrives while the fragment is not resumed is
                                    // kept and shown by onResume.
                                    if (isResumed()) {
                                        showResult(result);
                                    } else {
                                        pendingResult = result;
                                    }
                                }
                            });
                    ClickEventReporter.reportEvent(114);
                }

                lastClickTime = now;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        int code = PayManager.getInstance().getResult().code;
        // Only the first level with no result yet asks the user to stay. Returning true consumes
        // the back press, and the activity finishes only if the retain dialog reports success.
        // Deeper levels return false, so back is handled normally.
        if (level == 0 && code == -1) {
            new PayRetainDialogs().showRetain(getActivity(), new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        ChannelFragment.this.finishActivity2();
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResult != null) {
            showResult(pendingResult);
            pendingResult = null;
        }
    }

    @Override
    public void onChanged(String channelId, boolean autoPay) {
        OrderModel payOrder = PayManager.getInstance().getPayOrder();
        payOrder.setChannelId(channelId);
        // Once hasError is set, the coupon id already held is kept instead of being resolved again
        // from the channel.
        if (!hasError) {
            orderId = PayManager.getInstance().resolveChannel(payOrder.getChannelId());
        }
        // Channels that are excluded from coupons get a null coupon id on the order.
        payOrder.setCouponId(StringUtil.isCouponExcluded(channelId) ? null : orderId);

        this.autoPay = autoPay;
        // The model is rebuilt at the first level for the new channel, and the button is bound
        // again so its text and action follow the new channel.
        channelModel = new ChmodFactory().createModel(this.payOrder.getChannelId(), 0);
        setupPayButton();
    }

    private void showResult(AlResult<PayStatus> result) {
        Bundle args = new Bundle();
        // The status page is told to refresh when the channel needs it or the payment succeeded.
        args.putBoolean("PayStatusFragment.KEY_NEED_REFRESH",
                StringUtil.needsRefresh(payOrder.getChannelId()) || result.success());

        replaceWith(AbsFragment.create(PayStatusFragment.class, args), false);
    }

    @Override
    public void onComplete(boolean hasError, String orderId) {
        this.orderId = orderId;
        if (!hasError) {
            this.hasError = true;
        }
    }
}
