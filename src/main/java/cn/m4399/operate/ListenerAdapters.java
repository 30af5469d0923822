/*
 * Adapts an AlListener result to a DataListener. A success with code 200 becomes code 0, while
 * anything else, including a success with another code, passes its own code through. The message
 * is kept and the data is null.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;

class ListenerAdapters {
    static <T> AlListener<T> adapt(final DataListener<Void> listener) {
        return new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                if (result.success() && result.code() == 200) {
                    listener.onFinished(0, result.message(), null);
                } else {
                    listener.onFinished(result.code(), result.message(), null);
                }
            }
        };
    }
}
