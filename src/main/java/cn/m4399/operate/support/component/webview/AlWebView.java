/*
 * Wraps a WebView inflated from a layout, configures it and wires it to an AlWebClient and a
 * BaseWebChromeClient. Both clients read this view's package fields: entryUrl, errorHandler,
 * downloader and progressStyle. Every loadUrl variant first passes the url through
 * NetworkContext.recovery().lookup and stores the result as entryUrl, which history clearing and
 * allowGoBack treat as the bottom of navigation. Only the overloads that take a UrlErrorHandler
 * and interceptors set them; the plain loadUrl keeps whatever an earlier call left. Detaching from
 * the window calls destruct, which installs plain clients and releases the AlWebClient.
 */
package cn.m4399.operate.support.component.webview;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {

    // 进度条或小菊花类型的枚举值
    public static final int PROGRESS_BAR = 0;
    public static final int PROGRESS_CIRCLE = 1;
    public static final String kEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";

    public static final String URL_BLANK = "about:blank";

    private WebView webView;
    private AlWebClient webClient;
    /**
     * Set by setDownloader. When present, AlWebClient hands .apk links to it.
     */
    WebkitDownloader downloader;

    private int progressStyle = 0;
    /**
     * Url actually loaded after lookup, which may differ from the one passed in.
     */
    String entryUrl;
    /**
     * Called on load errors, timeouts and error titles. When it is null, none of these reach the
     * caller.
     */
    UrlErrorHandler errorHandler;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public boolean allowGoBack(String curUrl) {
        // Refuses on the blank page, on the entry page and without history. For example, after an
        // error has replaced the page with about:blank, back is refused.
        if (curUrl.equals(URL_BLANK) || curUrl.equals(entryUrl) || !webView.canGoBack()) {
            return false;
        }
        return true;
    }

    public void appendUserAgent(String ua) {
        // Appends with one space, or uses ua alone when the current agent is empty. A null or
        // empty ua changes nothing.
        if (!TextUtils.isEmpty(ua)) {
            String origin = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(!TextUtils.isEmpty(origin)
                    ? origin + " " + ua : ua);
        }
    }

    /**
     * Also clears history, form data and the cache. Cookies are switched to accepted before
     * session and persistent cookies are removed.
     */
    public void clearCookie() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    public void destruct() {
        // Plain clients are installed before release, so later WebView callbacks stop reaching the
        // AlWebClient whose view reference release drops.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webClient != null) {
            webClient.release();
            webClient = null;
        }
        errorHandler = null;
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * 调用页面 js 方法
     */
    public void invokeJsMethod(String method, Object... params) {
        // Builds "javascript:window.method(args);". Null becomes undefined; strings are
        // single-quoted with backslashes doubled and quotes escaped; other values use toString.
        // For example, ("f", "a'b", 2, null) gives javascript:window.f('a\'b',2,undefined);. The
        // method name is inserted as given.
        StringBuilder paramString = new StringBuilder();
        String js;
        if (params != null && params.length > 0) {
            for (Object p : params) {
                if (p == null) {
                    p = "undefined";
                } else if (p instanceof String) {
                    p = "'" + ((String) p).replace("\\", "\\\\").replaceAll("'", "\\\\'") + "'";
                }

                if (paramString.length() > 0) {
                    paramString.append(",");
                    paramString.append(p);
                } else {
                    paramString.append(p);
                }
            }

            js = String.format("javascript:window.%s(%s);", method, paramString);
        } else {
            js = String.format("javascript:window.%s();", method);
        }
        AlContext.supportLog.v("invoke js method: {0}", js);
        webView.loadUrl(js);
    }

    public void loadUrl(String url) {
        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destruct();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void reloadUrl(String originalUrl) {
        // Reloads without lookup and without changing entryUrl. History is cleared 1000 ms later
        // so back navigation starts near the reloaded page.
        webView.loadUrl(originalUrl);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void setDownloader(WebkitDownloader downloader) {
        // The same object serves as the WebView's download listener and as AlWebClient's target
        // for .apk links.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setMediaPlaybackRequiresUserGesture() {
        if (Build.VERSION.SDK_INT >= 17) {
            // Turns the gesture requirement off so media may play without a tap, on API 17+.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    public void setTranslate() {
        // A colour of 0 is fully transparent, so the layout behind shows through.
        webView.setBackgroundColor(0);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(AlWebClient webClient) {
        // Replacing the client changes which AlWebClient the interceptor-taking loadUrl overloads
        // configure.
        this.webClient = webClient;
        webView.setWebViewClient(webClient);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(Res.layout("m4399_ope_support_webview_layout"), this);
        setupWebView();
    }

    private void setupWebView() {
        webView = (WebView) findViewById(Res.id("m4399_native_webview"));
        // back key pressed.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back on key down goes back only when there is history and the network is valid.
                // Otherwise the key passes on to the host.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()
                            && AlChecker.isNetworkValid()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webClient = new AlWebClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new BaseWebChromeClient(this));

        configureSettings();
    }

    public void loadUrl(String url, UrlErrorHandler errorHandler, UrlInterceptor... interceptors) {
        // Handler and interceptors are set before loading so the first callbacks of this load see
        // them. An empty header map is sent.
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl, new HashMap<String, String>());
    }

    private void configureSettings() {
        WebSettings webSetting = webView.getSettings();
        // Enables JavaScript, DOM storage and file access, bypasses the cache and saves no form
        // data. Mixed content uses compatibility mode on LOLLIPOP+. Images load automatically only
        // on KITKAT+, and AlWebClient enables them after the first page otherwise. The configured
        // user agent suffix is appended last.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setSavePassword(false);
        webSetting.setSaveFormData(false);
        webSetting.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSetting.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        appendUserAgent(AlContext.options().userAgent());
    }

    public void loadUrl(String url, Map<String, String> headers, UrlErrorHandler errorHandler, UrlInterceptor... interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        webView.loadUrl(entryUrl, headers);
    }

    public void loadUrl(String url, Map<String, String> headers, boolean ignoreNetErrors, UrlErrorHandler errorHandler, UrlInterceptor... interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        // The only overload that sets ignoreNetErrors, and the value persists through later loads
        // made with other overloads.
        webClient.ignoreNetErrors = ignoreNetErrors;
        webView.loadUrl(entryUrl, headers);
    }

    /**
     * Drives the progress views and turns pages whose title contains a configured error title into
     * an error callback.
     */
    public static class BaseWebChromeClient extends WebChromeClient {
        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public BaseWebChromeClient(AlWebView aw) {
            mAlWebView = aw;
        }

        private String[] errorTitles() {
            // Loaded on first use and cached for later titles.
            if (mErrorTitle == null) {
                mErrorTitle = Res.resource().getStringArray(Res.array("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Looks the views up on each call. In circle mode the bar is hidden; the circle starts
            // when progress is under 100 and it is GONE, and at 100 it is stopped and removed
            // through the WebView.
            SmoothProgressBar progressBar = (SmoothProgressBar) mAlWebView.findViewById(Res.id("m4399_smooth_progress_bar"));
            if (mAlWebView.progressStyle == AlWebView.PROGRESS_CIRCLE) {
                progressBar.setVisibility(View.GONE);
                View progressCircle = mAlWebView.findViewById(Res.id("m4399_id_iv_cpb"));
                if (progressCircle != null) {
                    if (newProgress < 100 && progressCircle.getVisibility() == View.GONE) {
                        progressCircle.setVisibility(View.VISIBLE);
                        CircleProgressController.apply((ImageView) progressCircle, Res.getColor(Res.color("m4399_color_progress")), 0);
                    } else if (newProgress == 100) {
                        CircleProgressController.stop((ImageView) progressCircle);
                        view.removeView(progressCircle);
                    }
                }
            } else {
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            AlContext.supportLog.v("onReceivedTitle: {0}, {1}", title, mAlWebView.entryUrl);
            if (mAlWebView.errorHandler != null && title != null) {
                for (String errTitle : errorTitles()) {
                    // Each matching entry blanks the page and calls the handler, so a title that
                    // matches two entries reports twice.
                    if (title.contains(errTitle)) {
                        view.loadUrl(URL_BLANK);
                        mAlWebView.errorHandler.onUrlError(mAlWebView.entryUrl, title);
                    }
                }
            }
        }
    }
}
