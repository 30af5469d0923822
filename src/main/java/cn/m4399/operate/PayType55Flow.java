package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;

import org.json.JSONObject;

/**
 * WeChat mini program pay: the order's url is the scheme that opens the mini program, and the
 * result is later queried by pay id.
 */
class PayType55Flow extends PayChannel {

    @Override
    protected void loadWechatPay(FragmentActivity activity, JSONObject params, AlListener<PayStatus> callback) {
        // A missing "url" hands an empty string to launchScheme.
        launchScheme(activity, params.optString("url"), callback);
    }
}
