package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * A channel paid in the WeChat app: the flow obtains a weixin:// scheme and hands it to WeChat.
 * The result is then only known by inquiry, so a launch reports status 2 (processing).
 */
abstract class PayChannel extends OrderFlow {

    protected abstract void loadWechatPay(FragmentActivity activity, JSONObject params,
                                          AlListener<PayStatus> callback);

    @Override
    protected void doPay(FragmentActivity activity, JSONObject params, AlListener<PayStatus> listener) {
        loadWechatPay(activity, params, listener);
    }

    protected final void launchScheme(FragmentActivity activity, String url, AlListener<PayStatus> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // When no app handles the scheme, startActivity throws. The catch reports status 3 as
            // WeChat not installed.
            activity.startActivity(intent);
            // Status 2 is reported only after WeChat opens. The result is marked success although
            // the payment is still unknown.
            reportStatus(2);
            callback.onFinished(toResult(new AlResult<Void>(
                    2, true, Res.string("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            logError(e, intent, "pay.third.wechat.launch_app");
            callback.onFinished(toResult(new AlResult<Void>(
                    3, false, Res.string("m4399_ope_pay_impl_wechat_not_installed"))));
        }
    }
}
