package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * What ChannelFragment shows and does for a pay channel: its layout, the presenter of that layout,
 * and the action of the confirm button.
 */
public abstract class ChannelModel {
    protected int layoutId;
    protected int confirmTextId;
    protected BaseCouponPresenter inflator;
    protected ChannelConfirmAction confirmAction;
    /**
     * Must be set before getPayChannel is called, since the flow is built from it.
     */
    private String channelId;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public BaseCouponPresenter getInflator() {
        return inflator;
    }

    public int getConfirmTextId() {
        return confirmTextId;
    }

    public ChannelConfirmAction getConfirmAction() {
        return confirmAction;
    }

    /**
     * The payment flow of this channel.
     */
    public OrderFlow getPayChannel() {
        // Builds a new flow on each call.
        return OrderFlow.createFlow(channelId);
    }

    public interface ChannelConfirmAction {
        void perform(AbsActivity activity, OrderModel order, AlListener<PayStatus> listener);
    }
}
