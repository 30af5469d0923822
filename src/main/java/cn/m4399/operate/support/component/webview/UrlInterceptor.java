/*
 * test picks a url; intercept takes it over, and true stops interception.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.support.Prediction;

public interface UrlInterceptor extends Prediction<String> {
    // Returning true disables further interception.
    boolean intercept(WebView webView, String url);

    boolean test(String url);
}
