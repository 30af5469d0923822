/*
 * Builds a three-step handler chain for a GuardedLoader: a network-error retry handler, a failure
 * retry handler and a final dispatcher that passes the result to the listener. Both retry handlers
 * get a callback that calls load() again, so a retried request runs back through the same chain.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Task that retries on network errors and failures, then hands the result to a single listener.
 *
 * @param <T> Type of {@link Fetchable} and {@link AlResult}.
 */
public class ResultTask<T> extends GuardedLoader<T> {

    private final AlListener<T> listener;

    public ResultTask(Activity activity, Fetchable<T> fetchable, AlListener<T> listener) {
        super(activity, fetchable);

        this.listener = listener;
    }

    /**
     * Wraps the listener so that the final result is forwarded to it unchanged.
     */
    protected ResultHandler<T> createFinishHandler() {
        return new ResultDispatcher<>(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                listener.onFinished(result);
            }
        });
    }

    protected ResultHandler<T> createFailureRetryHandler() {
        return new AlResultHandlerFailureRetry<>(activity, new LoginCallback() {
            @Override
            public void onDone() {
                load();
            }
        });
    }

    protected ResultHandler<T> createNetworkRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new LoginCallback() {
            @Override
            public void onDone() {
                load();
            }
        });
    }

    /**
     * Each call builds fresh handlers from the factory methods, added in network retry, failure
     * retry, finish order.
     */
    @Override
    protected CallbackChain<T> createLoader() {
        return new CallbackChain.CallbackChainBuilder<T>()
                .add(createNetworkRetryHandler())
                .add(createFailureRetryHandler())
                .add(createFinishHandler())
                .build();
    }
}
