/*
 * Generic hook that receives an AlResult together with a callback typed the same.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public interface ResultHandler<T> {
    void onResult(AlResult<T> result, ResultCallback<T> callback);
}
