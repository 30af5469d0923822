package cn.m4399.operate.support.xbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process-wide event bus. An event is handed, on the posting thread, to every subscriber
 * registered under its tag; one subscriber may be registered under several tags.
 */
public class XBus {
    private static final XBus INSTANCE = new XBus();

    private final Map<XEventTag, List<Subscriber>> subscribers = new HashMap<>();

    public static XBus singleton() {
        return INSTANCE;
    }

    public synchronized void register(XEventTag tag, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(tag, list);
        }
        // Registering twice under one tag still delivers an event only once.
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    /**
     * Removes the subscriber from every tag.
     */
    public synchronized void unregister(Subscriber subscriber) {
        for (List<Subscriber> list : subscribers.values()) {
            // Emptied lists stay in the map. Posting to them just delivers to no one.
            list.remove(subscriber);
        }
    }

    /**
     * Subscribers may register or unregister while they handle the event.
     */
    public void post(XEvent event) {
        final List<Subscriber> targets;
        synchronized (this) {
            final List<Subscriber> list = subscribers.get(event.tag);
            if (list == null) {
                return;
            }
            // Subscribers run outside the lock and on a copy. This lets them register or
            // unregister without a ConcurrentModificationException. A subscriber removed during
            // this post still gets this event.
            targets = new ArrayList<>(list);
        }
        for (Subscriber subscriber : targets) {
            subscriber.onEvent(event);
        }
    }
}
