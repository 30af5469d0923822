/*
 * Records what a listener was told; await blocks until onFinished has run, and code stays -1
 * before that.
 */
package cn.m4399.operate.api;

import cn.m4399.operate.TestSdk;

/**
 * What an OpeDataListener was told, once it has been told.
 */
class Outcome<T> implements OpeDataListener<T> {
    volatile boolean done;
    int code = -1;
    String message;
    T data;

    @Override
    public void onFinished(int resultCode, String message, T data) {
        this.code = resultCode;
        this.message = message;
        this.data = data;
        // Set last and volatile, so a thread that reads it as true also sees the three fields
        // written above.
        done = true;
    }

    Outcome<T> await() throws Exception {
        TestSdk.await(() -> done);
        return this;
    }
}
