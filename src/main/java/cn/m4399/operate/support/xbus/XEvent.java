package cn.m4399.operate.support.xbus;

/**
 * An event posted on the {@link XBus}; its tag picks the subscribers, and what() carries a value
 * for them.
 */
public class XEvent {
    public final XEventTag tag;
    /**
     * 0 until set.
     */
    private int what;

    /**
     * Tags the event with its own class and the id.
     */
    public XEvent(int id) {
        // getClass() is the runtime subclass, so two subclasses that use the same id get different
        // tags.
        this.tag = new XEventTag(getClass(), id);
    }

    public XEvent(XEventTag tag) {
        this.tag = tag;
    }

    public int what() {
        return what;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }
}
