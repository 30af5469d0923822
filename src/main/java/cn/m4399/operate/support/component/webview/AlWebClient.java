/*
 * Routes WebView navigation and error callbacks for an AlWebView. Links are handled in this order:
 * sms, tel and mailto links go to system intents, .apk links go to a downloader, then any
 * registered UrlInterceptor gets a turn, and only then does default loading run. Each page start
 * arms a 30-second main-looper timeout, and page finish disarms it by blanking its url. Load
 * errors pass through the interceptors, a set of ignorable net error descriptions and a host skip
 * list before being reported to network recovery and shown through the owner's error handler.
 * release() cancels the timeout and drops the view and context.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashSet;
import java.util.Set;

public class AlWebClient extends WebViewClient {
    /**
     * Upper bound on one page load: 30 * 1000 = 30000 ms before TimeoutTask.run checks whether the
     * page is still loading.
     */
    private static final long timeoutMillis = 30 * 1000L;

    /**
     * Hosts whose load errors are logged and dropped instead of reported. Matching is exact
     * against Uri.getHost(), so a subdomain of a listed host is not covered.
     */
    private static final Set<String> ignoredHosts = new HashSet<>();

    static {
        // 这些域名的加载错误会被忽略
        ignoredHosts.add("www.95516.com");
        ignoredHosts.add("cn.unionpay.com");
    }

    private AlWebView webView;
    /**
     * When true, which is the default, the four net:: descriptions tested in both onReceivedError
     * overloads are skipped silently. Only the ignoreNetErrors overload of AlWebView.loadUrl
     * changes this.
     */
    boolean ignoreNetErrors = true;

    private Context context;
    /**
     * Last url seen by onPageStarted. TimeoutTask only reports if the url it timed is still this
     * one, so a newer navigation silences a stale timeout.
     */
    private String currentUrl;

    /**
     * Set for each load by setInterceptors. Once an interceptor's intercept returns true,
     * intercepted stays set and interceptUrl stops testing until setInterceptors resets it.
     */
    private UrlInterceptor[] interceptors;
    private boolean intercepted;

    private TimeoutTask timeoutTask;

    protected AlWebClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        // Becomes null after the first interception or after release, and from then on
        // onPageStarted arms no more timeouts.
        this.timeoutTask = new TimeoutTask();
    }

    private boolean dialPhone(String url) {
        // Needs text after the first ':'. For example, "tel:" splits to length 1 and is refused,
        // while "tel:123" splits to length 2. A false result from ActivityExt.start lets the url
        // continue down the chain.
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            return ActivityExt.start(intent);
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlContext.supportLog.e("++++++  onPageFinished: {0}", url);
        // configureSettings leaves automatic images off below KITKAT, so the first finished page
        // turns them on for later loads.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        if (timeoutTask != null) {
            // Blanking the url disarms the posted runnable without removing it, because run()
            // ignores an empty url.
            timeoutTask.url = "";
        }
        view.requestFocus();
        if (url.equals(webView.entryUrl)) {
            // Clearing history when the entry page finishes makes it the bottom of the back stack.
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlContext.supportLog.e(">>>>>>  onPageStarted : {0}", url);
        currentUrl = url;
        // An intercepted start has already stopped the load and dropped the timeout inside
        // interceptUrl, so no timeout is armed here.
        if (interceptUrl(view, url)) {
            return;
        }
        if (timeoutTask != null) {
            this.timeoutTask.scheduleTimeout(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The SDK checks make this overload act only on API 23+ and the legacy overload below act
        // only below 23.
        if (Build.VERSION.SDK_INT >= 23) {
            String failingUrl = request.getUrl().toString();
            String host = Uri.parse(failingUrl).getHost();

            boolean isWhitelistedUrl = ignoredHosts.contains(host);
            String errorDescription = error.getDescription().toString();
            int errorCode = error.getErrorCode();
            AlContext.supportLog.e("======  onReceivedError: {0}, {1}, {2}, {3}", errorDescription,
                    failingUrl, errorCode, isWhitelistedUrl);
            // Interceptors also see failing urls, and a url they take is never reported as an
            // error.
            if (interceptUrl(view, failingUrl)) {
                return;

            }
            if (ignoreNetErrors
                    && (errorDescription.equals("net::ERR_FAILED")
                    || errorDescription.equals("net::ERR_NAME_NOT_RESOLVED")
                    || errorDescription.equals("net::ERR_CONNECTION_ABORTED")
                    || errorDescription.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }
            if (isWhitelistedUrl) {
                AlContext.supportLog.e("ignore received error: {0}", failingUrl);
                return;
            }

            // Only main-frame failures blank the page and reach the handler. Subresource failures
            // are still reported to network recovery below.
            if (webView.errorHandler != null && request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webView.errorHandler.onUrlError(failingUrl, networkErrorText(errorDescription));
            }
            NetworkContext.recovery().reportWebView(failingUrl, errorCode);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (Build.VERSION.SDK_INT >= 21) {
            String reportedUrl = request.getUrl().toString();
            int statusCode = errorResponse.getStatusCode();
            AlContext.supportLog.e("======  onReceivedHttpError: {0}, {1}, {2}", reportedUrl,
                    request.getRequestHeaders(), statusCode);
            // Every HTTP error status is reported, including those of subresources. The super call
            // runs on every API level.
            NetworkContext.recovery().reportHttp(reportedUrl, statusCode);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlContext.supportLog.e("======  onReceivedSslError: {0}", error);
        // Only logs the error; the decision about it is left to the default WebViewClient
        // handling.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlContext.supportLog.e("******  shouldOverrideUrlLoading: {0}", url);
        // The first handler that returns true consumes the url, in the order sms, tel, mailto,
        // .apk, then interceptors. For example, "mailto:a@b" is always consumed by sendMail, while
        // an sms or tel link whose activity fails to start falls through to the next handler.
        return sendSms(url) || dialPhone(url) || sendMail(url) || handleApkDownload(view, url)
                || interceptUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    private boolean sendMail(String url) {
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            // Once the scheme matches, the url counts as handled even when no mail app exists; the
            // user only gets a toast.
            if (!ActivityExt.start(intent)) {
                ActivityExt.toast(Res.string("m4399_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }

    private boolean sendSms(String url) {
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            // Keeps the text between the first and second ':' as the number, so "sms:12345"
            // becomes "smsto:12345".
            String phone = url.split(":")[1];
            Intent it = new Intent(Intent.ACTION_SENDTO);
            it.setData(Uri.parse("smsto:" + phone));
            return ActivityExt.start(it);
        }
        return false;
    }

    /**
     * Called from AlWebView.destruct. cancel() clears every pending timeout post before the task
     * is dropped.
     */
    void release() {
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        webView = null;
        context = null;
    }

    private boolean interceptUrl(WebView view, String url) {
        // Tests interceptors in array order, skips null entries and stops at the first match. A
        // match stops the page and cancels the timeout for the rest of this client's life.
        if (interceptors != null && interceptors.length > 0 && !intercepted) {
            for (UrlInterceptor i : interceptors) {
                if (i != null && i.test(url)) {
                    // no more loading
                    view.stopLoading();
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    // The match counts as handled whatever intercept returns. Its result only
                    // decides whether later urls are still tested.
                    intercepted = i.intercept(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Runs the same chain as the String overload. Below API 21 it defers straight to the
        // default.
        if (Device.SDK_INT >= 21) {
            String url = request.getUrl().toString();
            AlContext.supportLog.e("++++++  shouldOverrideUrlLoading: {0}", url);
            return sendSms(url) || dialPhone(url) || sendMail(url) || handleApkDownload(view, url)
                    || interceptUrl(view, url) || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        // Resetting intercepted re-enables interception for the new load. Passing no interceptors
        // disables interception.
        this.intercepted = false;
    }

    private boolean handleApkDownload(WebView view, String url) {
        // Matches the url suffix only, so a link with a query string after ".apk" is not caught.
        if (url.endsWith(".apk")) {
            view.stopLoading();
            if (webView.downloader != null) {
                webView.downloader.startDownload(url);
            } else {
                new WebkitDownloader().startDownload(url);
            }
            return true;
        }
        return false;
    }

    /**
     * A missing connection wins over the description. Otherwise the upper-cased text decides:
     * "net::ERR_TIMED_OUT" gives the timeout text, "net::ERR_INTERNET_DISCONNECTED" gives the
     * no-connection text, and anything else gives the generic one.
     */
    private String networkErrorText(String desc) {
        if (!AlChecker.isNetworkValid()) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        }

        desc = desc.toUpperCase();
        if (desc.contains("INTERNET_DISCONNECTED")) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        } else if (desc.contains("TIMED_OUT")) {
            return Res.getString(Res.string("m4399_network_error_timeout"));
        }

        return Res.getString(Res.string("m4399_network_error_normal"));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Unlike the API 23+ path, this one reports to network recovery before notifying and has
        // no main-frame check. Any failure that reaches this point blanks the page when a handler
        // is set.
        if (Build.VERSION.SDK_INT < 23) {
            String host = Uri.parse(failingUrl).getHost();
            boolean isWhitelistedUrl = ignoredHosts.contains(host);

            AlContext.supportLog.e("=====-  onReceivedError: {0}, {1}, {2}, {3}", description, failingUrl,
                    errorCode, isWhitelistedUrl);
            if (interceptUrl(view, failingUrl)) {
                return;
            }
            if (ignoreNetErrors
                    && (description.equals("net::ERR_FAILED")
                    || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED")
                    || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
                return;
            }
            if (isWhitelistedUrl) {
                AlContext.supportLog.e("ignore received error: {0}", failingUrl);
                return;
            }

            NetworkContext.recovery().reportWebView(failingUrl, errorCode);

            if (webView.errorHandler != null) {
                view.loadUrl("about:blank");
                webView.errorHandler.onUrlError(failingUrl, networkErrorText(description));
            }
        }
    }

    /**
     * One runnable is reused for every page and posted on the main looper, so scheduling again
     * first removes the earlier post.
     */
    private class TimeoutTask implements Runnable {
        private String url;
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // 一个页面加载最多超时 30s.
            if (!TextUtils.isEmpty(url) && url.equals(currentUrl) &&
                    webView.errorHandler != null) {
                webView.stopLoading();
                webView.errorHandler.onUrlError(url, Res.getString(
                        Res.string("m4399_network_error_timeout")));
            }
        }

        void cancel() {
            url = "";
            handler.removeCallbacksAndMessages(null);
        }

        void scheduleTimeout(String url) {
            // Works on the outer timeoutTask field, which is this same instance. A newer start
            // replaces the deadline: a start at 0 s followed by one at 10 s fires only at 40 s.
            handler.removeCallbacks(timeoutTask);
            timeoutTask.url = url;
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }
}
