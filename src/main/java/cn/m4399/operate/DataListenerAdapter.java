/*
 * Adapts a DataListener<Void> into an AlListener of any result type, forwarding only the result's
 * code and message, with null as the data.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;

public class DataListenerAdapter {
    public static <T> AlListener<T> toAlListener(final DataListener<Void> dataListener) {
        return new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                dataListener.onFinished(result.code(), result.message(), null);
            }
        };
    }
}
