package cn.m4399.operate.support.xbus.toolbox;

import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * {@code XState} orders the showing of {@link StatefulUI} instances of the same class through a
 * {@link PriorityQueue}, one queue per UI class name.
 * <p>
 * A state with a higher priority comes first; for the same priority the earlier shown one comes
 * first. A newly shown state with a higher priority than the head replaces it.
 * <p>
 * Shown and dismissed transitions are posted as {@link StateEvent} via {@link XBus#post(XEvent)}.
 * <p>
 * When the UI is closed, call {@link #dismiss()}; the next state waiting in the same queue is shown.
 */
public class XState implements Comparable<XState> {
    static final int STATE_WAITING = 0;
    static final int STATE_SHOWING = 1;
    static final int STATE_DISMISSED = 2;
    /**
     * Shared by every XState and keyed by UI class name, so all instances of one class compete in
     * a single queue.
     */
    private static final Map<String, Queue<XState>> queuesByName = new HashMap<>();
    final XEventTag tag;
    private final Class<? extends StatefulUI> uiClass;
    private final int priority;

    int state;
    long showTime;

    public XState(Class<? extends StatefulUI> uiClass, int id, int priority) {
        this.tag = new XEventTag(uiClass, id);
        this.uiClass = uiClass;
        this.priority = priority;
        final String uiClassName = uiClass.getName();
        if (!queuesByName.containsKey(uiClassName)) {
            queuesByName.put(uiClassName, new PriorityQueue<XState>());
        }
    }

    private void notifyShown() {
        this.state = STATE_SHOWING;
        XBus.singleton().post(createEvent());
    }

    private void notifyDismissed() {
        this.state = STATE_DISMISSED;
        XBus.singleton().post(createEvent());
    }

    private Queue<XState> queue() {
        return queuesByName.get(uiClass.getName());
    }

    private XEvent createEvent() {
        XEvent event = new StateEvent(tag);
        event.what(state);
        return event;
    }

    void clear() {
        final Collection<XState> queue = queue();

        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    /**
     * Resets to waiting and stamps showTime before any comparison, since queue order depends on
     * showTime.
     */
    void show() {
        this.state = STATE_WAITING;
        this.showTime = System.currentTimeMillis();
        final Queue<XState> queue = queue();

        if (queue.isEmpty()) {
            queue.offer(this);
            notifyShown();
            return;
        }

        XState first = queue.peek();

        // Avoid adding a duplicate of the state at the head.
        if (first == null || id() == first.id()) {
            return;
        }

        // A tie in priority does not displace the head; the new state waits behind it.
        if (this.priority > first.priority) {
            // The head has a lower priority: dismiss it and show this one instead.
            final XState polled = queue.poll();
            if (null != polled) {
                polled.notifyDismissed();
            }
            queue.offer(this);
            notifyShown();
        } else {
            queue.offer(this);
        }
    }

    void dismiss() {
        final Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            return;
        }

        XState head = queue.peek();

        // A waiting state is just removed; only the head, which is showing, hands over to the next.
        if (head == null || head.id() != id()) {
            queue.remove(this);
            return;
        }

        if (queue.poll() == null) {
            return;
        }
        // Notify the next task after removing the dismissed one.
        final XState next = queue.peek();
        if (next != null) {
            next.notifyShown();
        }
    }

    /**
     * Get the unique id for {@link #uiClass}, it is assigned by you.
     *
     * @return the unique id for {@link #uiClass}
     */
    public int id() {
        return tag.id();
    }

    @Override
    public int compareTo(XState o) {
        // Higher priority sorts first; with equal priority, the earlier showTime sorts first, so
        // waiting states keep first-shown order.
        int order = o.priority - priority;
        return order != 0 ? order : -Long.compare(o.showTime, showTime);
    }

    private static class StateEvent extends XEvent {
        public StateEvent(XEventTag tag) {
            super(tag);
        }
    }
}
