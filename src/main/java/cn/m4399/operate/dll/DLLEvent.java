/*
 * XBus event for DLL state, currently only LOADED; tag builds the matching class-and-type key for
 * subscribers.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

public class DLLEvent extends XEvent {

    static final int LOADED = 1;

    public static DLLEvent loaded() {
        return new DLLEvent(LOADED);
    }

    public static XEventTag tag(int type) {
        return new XEventTag(DLLEvent.class, type);
    }

    public DLLEvent(int type) {
        super(type);
    }
}
