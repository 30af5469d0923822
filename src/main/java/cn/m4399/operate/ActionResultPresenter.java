/*
 * Builds a two-step callback chain for a guarded load: a network-error retry handler comes first,
 * then a dispatcher that passes the result to the stored listener. When the retry handler's
 * callback fires, load() runs the whole action again.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Runs an action through a network-error retry handler, then hands the result to the listener.
 */
public class ActionResultPresenter<T> extends GuardedLoader<T> {
    private final AlListener<T> listener;

    public ActionResultPresenter(Activity activity, Fetchable<T> actionToDo, AlListener<T> listener) {
        super(activity, actionToDo);
        this.listener = listener;
    }

    protected ResultHandler<T> createResultHandler() {
        return new ResultDispatcher<>(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                listener.onFinished(result);
            }
        });
    }

    protected ResultHandler<T> createRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new LoginCallback() {
            @Override
            public void onDone() {
                // Re-runs the guarded action from the start, so a retry goes through the same
                // chain again.
                load();
            }
        });
    }

    /**
     * The retry handler is added ahead of the result dispatcher, so it sits in front of the
     * listener in the chain.
     */
    @Override
    protected CallbackChain<T> createLoader() {
        return new CallbackChain.CallbackChainBuilder<T>()
                .add(createRetryHandler())
                .add(createResultHandler())
                .build();
    }
}
