/*
 * Receives each event that XBus posts under a tag it is registered for.
 */
package cn.m4399.operate.support.xbus;

public interface Subscriber {
    void onEvent(XEvent event);
}
