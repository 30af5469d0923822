/*
 * Receives the string a bubble from showBubbleDialog reports and routes it as a URL with
 * UrlRouter, passing the controller's bubble as read at that moment. When routing finishes,
 * BubbleCloseListener opens the notice's link through the same controller.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;

import cn.m4399.operate.Notice;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BubbleResultListener implements AlListener<String> {
    final AntiPopupController controller;
    final Activity activity;
    final Notice notice;
    BubbleResultListener(AntiPopupController controller, Activity activity, Notice notice) {
        this.controller = controller;
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrlWithCallback(
                activity,
                controller.bubble,
                result.data(),
                new BubbleCloseListener(this));
    }
}
