/*
 * Callback that receives an AlResult carrying a value of type T.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public interface ResultCallback<T> {

    void onResult(AlResult<T> result);
}
