package cn.m4399.operate;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WechatPay extends PayChannel {

    public static final String PAY_HOST = "https://pay.example";

    @Override
    protected void loadWechatPay(final FragmentActivity activity,
            JSONObject params,
            final AlListener<PayStatus> callback) {
        final String url = params.optString("url");
        PayManager.LOG.v("*********: load wechat h5 url: {0}", url);

        final AlWebView clientView = new AlWebView(activity);

        // 在url加载之前开始计时, 超时则回调失败
        final Handler handler = new Handler(activity.getMainLooper());
        final Runnable timingOut = new Runnable() {
            @Override
            public void run() {
                // Timeout failure with code 3; the progress is dismissed and the view is stopped
                // and destroyed.
                AlResult<PayStatus> result = new AlResult<PayStatus>(3, false,
                        Res.string("m4399_ope_pay_impl_wechat_launch_timeout"));
                callback.onFinished(toResult(result));

                dismissProgress();
                clientView.stopLoading();
                clientView.destruct();
                handler.removeCallbacks(this);
            }
        };
        // 80000 ms is 80 seconds, counted from before loadUrl is called.
        handler.postDelayed(timingOut, 80000L);

        Map<String, String> headers = new HashMap<String, String>();
        // The Referer header is set to the pay host on the load request.
        headers.put("Referer", PAY_HOST);

        clientView.loadUrl(url, headers, false, new UrlErrorHandler() {
            @Override
            public void onUrlError(String url, String message) {
                // The timer is cancelled first so the timeout cannot report a second result after
                // this failure.
                handler.removeCallbacks(timingOut);
                new EventReport().event("pay.third.wechat.request_scheme")
                        .url(url)
                        .message(message)
                        .level(3)
                        .report();

                AlResult<PayStatus> result = new AlResult<PayStatus>(3, false,
                        Res.string("m4399_ope_pay_impl_wechat_error_miss_protocol"));
                callback.onFinished(toResult(result));
                clientView.destruct();
            }
        }, new UrlInterceptor() {
            @Override
            public boolean intercept(WebView view, String url) {
                handler.removeCallbacks(timingOut);

                launchScheme(activity, url, callback);
                dismissProgress();
                clientView.destruct();
                return true;
            }

            @Override
            public boolean test(String url) {
                return url.contains("weixin://");
            }
        });
    }
}
