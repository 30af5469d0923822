/*
 * Runs one asynchronous fetch at a time and hands its result to a callback chain that the subclass
 * creates. A load call made while a fetch is still running is dropped rather than queued. The
 * running flag is cleared only after the chain has been restarted with the result.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GuardedLoader<T> {
    protected final Activity activity;
    private final Fetchable<T> source;
    private final CallbackChain<T> loader;
    // 有且仅有一个正在初始化
    private final AtomicBoolean running;

    public GuardedLoader(Activity activity, Fetchable<T> source) {
        this.activity = activity;
        this.source = source;

        // createLoader runs inside this constructor, before the subclass's own field initializers,
        // so it must not rely on subclass fields.
        loader = createLoader();
        running = new AtomicBoolean(false);
    }

    public void load() {
        // compareAndSet lets exactly one caller start a fetch; concurrent calls see true and
        // return at once.
        if (running.compareAndSet(false, true)) {
            source.fetch(new AlListener<T>() {
                @Override
                public void onFinished(AlResult<T> ret) {
                    loader.restart(ret);
                    running.set(false);
                }
            });
        }
    }

    protected abstract CallbackChain<T> createLoader();
}
