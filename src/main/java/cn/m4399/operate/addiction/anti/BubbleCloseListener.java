/*
 * Runs when URL routing started by BubbleResultListener finishes: it ignores the result and opens
 * the bubble notice's link through the controller's openEntity.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BubbleCloseListener implements AlListener<Void> {
    final BubbleResultListener listener;
    BubbleCloseListener(BubbleResultListener l) {
        this.listener = l;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        listener.controller.openEntity(listener.activity, listener.notice.link);
    }
}
