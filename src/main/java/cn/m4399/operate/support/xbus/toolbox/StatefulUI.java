/*
 * Binds a UI object to an XState in the per-class queue: show registers a bus subscriber under the
 * state's tag, then queues the state. A showing event calls onShow with the constructor's
 * activity, and a dismissed event runs dismiss. discard also empties the whole queue for the
 * class.
 */
package cn.m4399.operate.support.xbus.toolbox;

import android.app.Activity;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

public abstract class StatefulUI {
    protected final XState state;

    private final Subscriber subscriber;

    public StatefulUI(int tag, int priority, Activity activity) {
        this.state = new XState(getClass(), tag, priority);
        subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent event) {
                switch (event.what()) {
                    case XState.STATE_SHOWING:
                        onShow(activity);
                        break;
                    case XState.STATE_DISMISSED:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void discard() {
        XBus.singleton().unregister(subscriber);
        state.clear();
    }

    public void dismiss() {
        XBus.singleton().unregister(subscriber);
        state.dismiss();
    }

    public void show() {
        // Registering first lets the subscriber receive the showing event that state.show posts at
        // once when the queue is empty.
        XBus.singleton().register(state.tag, subscriber);
        state.show();
    }

    protected abstract void onShow(Activity activity);
}
