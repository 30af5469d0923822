/*
 * Column names for the local payment order table, covering user, game, amount, coupon, channel and
 * delivery state fields. Implementing BaseColumns also brings in the platform's _ID and _COUNT
 * names for use alongside these.
 */
package cn.m4399.operate;

import android.provider.BaseColumns;

/**
 * 本地支付订单表
 */
final class PayOrderColumns implements BaseColumns {
    static final String USER_ID = "userId";
    static final String USER_NAME = "userName";
    static final String SERVER_ID = "serverId";
    static final String GAME_NAME = "gameName";
    static final String GAME_UNION = "gameUnion";
    static final String MONEY = "money";
    static final String COMMODITY = "commodity";
    static final String MARK = "mark";
    static final String PASS_THROUGH = "passThrough";
    static final String SUPPORT_EXCESS = "supportExcess";
    static final String CHANNEL_ID = "channelId";
    static final String PAY_ID = "payId";
    static final String PAYABLE = "payable";
    static final String COUPON_ID = "couponId";
    static final String COUPON_NAME = "couponName";
    static final String COUPON_AMOUNT = "couponAmount";
    static final String CREATE_AT = "createAt";
    static final String STATUS = "status";
    static final String DELIVER_STATE = "deliverState";
}
