package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Last handler of a chain: hands the result to its callback and ends the chain there.
 */
public class ResultDispatcher<T> implements ResultHandler<T> {
    private final ResultCallback<T> callback;

    public ResultDispatcher(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<T> result, ResultCallback<T> chain) {
        // The chain is never called, so no handler after this one runs.
        callback.onResult(result);
    }
}
