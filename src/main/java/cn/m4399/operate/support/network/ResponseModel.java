package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * 网络请求返回的数据模型<br><br>
 */
public interface ResponseModel {

    /**
     * 解析响应的数据到数据模型中
     *
     * @param data 服务器返回的数据中，表示结果的 {@link org.json.JSONObject}
     */
    void parse(JSONObject data);

    /**
     * 判断该返回结果是否成功（包含了业务逻辑）。
     *
     * @param status 网络请求返回的状态代码
     * @param data   服务器返回的数据中，表示结果的 {@link JSONObject}
     */
    boolean isSuccess(int status, JSONObject data);
}
