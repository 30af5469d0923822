/*
 * Passes coupon bus events to CouponManager. Events 2 and 4 disable popups. Events 1 and 3
 * re-enable them and show the popup that matches the manager's current popup type. One subscriber
 * serves all four tags and is removed with a single unregister call.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

class CouponEventRegistry {
  private final Subscriber subscriber =
      new Subscriber() {
        @Override
        public void onEvent(XEvent event) {
          switch (event.tag.offsetId) {
            case 2:
            case 4:
              CouponManager.getInstance().setEnabled(false);
              break;
            case 1:
            case 3:
              CouponManager.getInstance().setEnabled(true);
              // Resuming shows a popup only for types two, three and five; TYPE_FOUR and an unset
              // type of 0 fall to default and show nothing.
              switch (CouponManager.getInstance().getPopupType()) {
                case CouponResponse.TYPE_THREE:
                  ManualCoupon.showAutoCoupon();
                  break;
                case CouponResponse.TYPE_FIVE:
                  ManualCoupon.showCoupon();
                  break;
                case CouponResponse.TYPE_TWO:
                  AppLog.showLoginReminder();
                default:
                  break;
              }
              break;
            default:
              break;
          }
        }
      };

  /**
   * CouponManager creates a new registry and calls this on each successful popup request.
   */
  void register2() {
    XBus.singleton().register(CouponEvent.tag(1), subscriber);
    XBus.singleton().register(CouponEvent.tag(2), subscriber);
    XBus.singleton().register(CouponEvent.tag(4), subscriber);
    XBus.singleton().register(CouponEvent.tag(3), subscriber);
  }

  void unregister2() {
    XBus.singleton().unregister(subscriber);
  }
}
