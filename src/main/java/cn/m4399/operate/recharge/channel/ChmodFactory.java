/*
 * Maps a payment channel id and a fragment level to a ChannelModel that supplies the layout, view
 * inflator, confirm text and confirm action. First-level lookups use primaryModels and any other
 * level uses secondaryModels. As a result, channels "222" and "160" show a next-step screen first
 * and a card form on the second level. Each model class is created by reflection and given the
 * channel id. Both default and card models pay through DefaultChannelModel.startPayment.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;

import cn.m4399.operate.PayStatus;
import cn.m4399.operate.CardPayFragment;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.PaySuccessPresenter;

public class ChmodFactory {
    public final static int LEVEL_FIRST = 0;
    public final static int LEVEL_SECOND = 1;

    private final static ChannelModelAlias primaryModels = new ChannelModelAlias()
            .chain("0", DefaultChannelModel.class)
            .chain("39", DefaultChannelModel.class)
            .chain("54", DefaultChannelModel.class)
            .chain("55", DefaultChannelModel.class)
            .chain("77", DefaultChannelModel.class)
            .chain("126", DefaultChannelModel.class)
            .chain("136", DefaultChannelModel.class)
            .chain("222", NextStepChannelModel.class)
            .chain("160", NextStepChannelModel.class);

    private final static ChannelModelAlias secondaryModels = new ChannelModelAlias()
            .chain("222", CardChannelModel.class)
            .chain("160", CardChannelModel.class);

    /**
     * For example, channel "222" at level 0 gives NextStepChannelModel and at level 1 gives
     * CardChannelModel. Channel "39" at level 1 is absent from secondaryModels, so opt falls back
     * to a null class.
     */
    public ChannelModel createModel(String channel, int level) {
        Class<? extends ChannelModel> clazz =
                level == LEVEL_FIRST
                        ? primaryModels.opt(channel, null)
                        : secondaryModels.opt(channel, null);
        ChannelModel model = (ChannelModel) Reflect.newInstance(clazz);
        if (model != null) {
            model.setChannelId(channel);
        }

        return model;
    }

    /**
     * Overrides chain only to return the subclass type, so the static builders above can keep
     * chaining.
     */
    private static class ChannelModelAlias extends ChainedMap<String, Class<? extends ChannelModel>> {
        @Override
        public ChannelModelAlias chain(String key, Class<? extends ChannelModel> it) {
            super.chain(key, it);
            return this;
        }
    }

    private static class NextStepChannelModel extends DefaultChannelModel {
        public NextStepChannelModel() {
            confirmTextId = Res.string("m4399_ope_pay_next_step");
            // This confirm action does not pay. It opens a second-level ChannelFragment for the
            // same order, passing true to replaceFragment, and fails the payment if the fragment
            // cannot be created. The listener is never called here.
            confirmAction = new ChannelConfirmAction() {
                @Override
                public void perform(AbsActivity ctx,
                                    OrderModel payOrder, AlListener<PayStatus> listener) {
                    Bundle args = new Bundle();
                    args.putInt(ChannelFragment.KEY_FRAGMENT_LEVEL,
                            ChmodFactory.LEVEL_SECOND);

                    AbsFragment f = AbsFragment.create(ChannelFragment.class, args);
                    if (f != null) {
                        ctx.replaceFragment(f, true);
                    } else {
                        PayManager.getInstance().failWithCode(ctx, Res.string("m4399_ope_pay_channel_create_error"));
                    }
                }
            };
        }
    }

    private static class CardChannelModel extends DefaultChannelModel {
        public CardChannelModel() {
            layoutId = Res.layout("m4399_ope_pay_card_fragment");
            // One CardPayFragment serves as both the view inflator and the confirm action. Its
            // doPay hands off to the outer model's startPayment, so card payments go through the
            // same broken-state check.
            CardPayFragment f = new CardPayFragment() {
                @Override
                public void doPay(AbsActivity context,
                                  OrderModel payOrder, AlListener<PayStatus> listener) {
                    CardChannelModel.this.startPayment(context, payOrder, listener);
                }
            };
            inflator = f;
            confirmTextId = Res.string("m4399_ope_pay_confirm");
            confirmAction = f;
        }
    }

    private static class DefaultChannelModel extends ChannelModel {
        public DefaultChannelModel() {
            layoutId = Res.layout("m4399_ope_pay_channel_fragment");
            inflator = new PaySuccessPresenter();
            confirmTextId = Res.string("m4399_ope_pay_now");
            confirmAction = new ChannelConfirmAction() {
                @Override
                public void perform(AbsActivity ctx,
                                    OrderModel payOrder, AlListener<PayStatus> listener) {
                    startPayment(ctx, payOrder, listener);
                }
            };
        }

        /**
         * Final so every subclass pays the same way: the channel's pay runs only when checkBroken
         * reports no broken state, and the listener is passed on to receive the result.
         */
        final protected void startPayment(AbsActivity ctx,
                                          OrderModel payOrder, AlListener<PayStatus> listener) {
            if (!PayManager.getInstance().checkBroken(ctx)) {
                getPayChannel().pay(ctx, payOrder, listener);
            }
        }
    }
}
