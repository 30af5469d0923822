/*
 * Bus event for click reporting and similar messages: obtain makes a new event with a message id,
 * and tag makes the XEventTag keyed on this class and that id.
 */
package cn.m4399.operate.main;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

public class PublicEvent extends XEvent {
    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int msgId) {
        super(msgId);
    }

    public static PublicEvent obtain(int msgId) {
        return new PublicEvent(msgId);
    }

    public static XEventTag tag(int msgId) {
        return new XEventTag(PublicEvent.class, msgId);
    }
}
