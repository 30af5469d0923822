/*
 * Coupon event codes for an XEvent bus. obtain wraps one code in a new event, and tag pairs this
 * class with a code in an XEventTag.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

public class CouponEvent extends XEvent {
    public static final int USER_CENTER_CANCEL = 0x1;
    public static final int USER_CENTER_OPEN = 0x2;
    public static final int BOX_DOWNLOAD_CLOSE = 0x3;
    public static final int BOX_DOWNLOAD_OPEN = 0x4;

    public CouponEvent(int code) {
        super(code);
    }

    public static CouponEvent obtain(int code) {
        return new CouponEvent(code);
    }


    /**
     * A new tag is built on each call, with the same class-and-code pair as events from obtain.
     */
    public static XEventTag tag(int code) {
        return new XEventTag(CouponEvent.class, code);
    }
}
