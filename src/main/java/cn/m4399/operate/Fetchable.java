package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

/**
 * Something that fetches data, usually by a request, and hands the result to a listener.
 */
public interface Fetchable<T> {
    /**
     * Starts the fetch; the listener gets the outcome.
     */
    void fetch(AlListener<T> listener);
}
