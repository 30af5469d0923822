/*
 * Handles a failed page load by hiding the web view and showing an error view. The error view is
 * inflated from a stub only once and kept on the provider. Tapping the error container shows the
 * web view again and reloads the original URL, and tapping the header runs the activity's back
 * handling.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;

class CouponErrorHandler implements UrlErrorHandler {
    final CloudGameCouponViewProvider provider;
    final View view;
    final AlWebView webView;
    final String url;
    final Activity activity;

    CouponErrorHandler(CloudGameCouponViewProvider provider, View view, AlWebView webView, String url, Activity activity) {
        this.provider = provider;
        this.view = view;
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void onUrlError(String errorUrl, String info) {
        // A ViewStub can be inflated only once, so later errors reuse provider.errorView. The
        // click listeners below are set again on each error and replace the earlier ones.
        if (provider.errorView == null) {
            ViewStub stub = view.findViewById(Res.id("m4399_webview_stub_error_view"));
            provider.errorView = stub.inflate();
        }
        provider.errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(
                View.GONE);
        provider.errorView.findViewById(Res.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 重新加载 URL
                        webView.setVisibility(View.VISIBLE);
                        provider.errorView.setVisibility(View.GONE);
                        // Reloads url, the address given at construction, not the errorUrl passed
                        // to onUrlError.
                        webView.reloadUrl(url);
                    }
                });
        provider.errorView.findViewById(Res.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
    }
}
