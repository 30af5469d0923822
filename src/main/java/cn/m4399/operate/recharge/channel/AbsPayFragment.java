/*
 * Base for payment fragments that checks state before building views. The state is valid only when
 * there is a current pay order and the fragment has arguments. It reads the fragment level from
 * the arguments, defaulting to 0, and builds the channel model for the order's channel at that
 * level; a null model also makes the state invalid.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.OrderModel;

public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    int level;
    ChannelModel channelModel;
    OrderModel payOrder;

    @Override
    protected boolean isStateValid() {
        payOrder = PayManager.getInstance().getPayOrder();
        if (payOrder == null || getArguments() == null) {
            return false;
        }

        level = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
        channelModel = new ChmodFactory().createModel(payOrder.getChannelId(), level);
        return channelModel != null;
    }
}
