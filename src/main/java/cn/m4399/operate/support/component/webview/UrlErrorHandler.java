/*
 * Callback for a failed or timed-out page, with a text to show.
 */
package cn.m4399.operate.support.component.webview;

public interface UrlErrorHandler {
    void onUrlError(String url, String errorDescription);
}
