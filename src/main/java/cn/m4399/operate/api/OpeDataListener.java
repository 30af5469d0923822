/*
 * Redeclares the inherited onFinished so API callers receive a result code, a message and typed
 * data.
 */
package cn.m4399.operate.api;

import cn.m4399.operate.support.data.DataListener;

/**
 * 通用的数据请求回调接口
 * @param <Data> 回调数据的泛型
 */
public interface OpeDataListener<Data> extends DataListener<Data> {
    @Override
    void onFinished(int resultCode, String message, Data data);
}
