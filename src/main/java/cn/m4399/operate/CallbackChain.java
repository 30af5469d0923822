/*
 * Runs a list of result handlers one at a time. Each onResult call passes the result to the next
 * handler, together with this chain, so a handler moves the chain on by calling onResult itself,
 * and restart rewinds to the first handler. The builder copies its list, so adding to the builder
 * later leaves a built chain unchanged.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

public class CallbackChain<T> implements ResultCallback<T> {
    private final List<ResultHandler<T>> callbacks;
    /**
     * Position of the next handler to call. It only grows, except in restart, so calls made past
     * the end do nothing.
     */
    private int index;

    public CallbackChain(List<ResultHandler<T>> callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public synchronized void onResult(AlResult<T> result) {
        if (callbacks.size() > index) {
            callbacks.get(index++).onResult(result, this);
        }
    }

    public synchronized void restart(AlResult<T> result) {
        index = 0;
        onResult(result);
    }

    public static class CallbackChainBuilder<T> {
        private final List<ResultHandler<T>> callbacks;

        public CallbackChainBuilder() {
            callbacks = new ArrayList<>();
        }

        public CallbackChainBuilder<T> add(ResultHandler<T> callback) {
            callbacks.add(callback);
            return this;
        }

        public CallbackChain<T> build() {
            return new CallbackChain<>(new ArrayList<>(callbacks));
        }
    }
}
