/*
 * Full-screen web page for a privacy document. The title and URL come from intent extras, and a
 * string resource supplies the URL when none is given. The layout and transition animations come
 * from the current carrier's UnicomAccount config. A progress bar tracks loading, back steps
 * through web history first, and onDestroy wipes the WebView's history, form data, cache and all
 * cookies.
 */
package cn.m4399.operate.account.onekey.cu;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.AuthUiConfig;

public class CuPrivacyContentActivity extends FragmentActivity {
    public static final String EXTRA_TITLE = "UcPrivacyContentActivity.KEY_TITLE";
    public static final String EXTRA_ENTRY = "UcPrivacyContentActivity.KEY_ENTRY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getConfig().getWebviewLayout());
        initWebView();
    }

    private void initWebView() {
        TextView title = (TextView) findViewById(Res.id("ct_account_webview_title"));
        // Without a title extra, the layout's own title text stays.
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_TITLE) != null) {
            title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        }

        setClickListener(Res.id("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                final ProgressBar pb = (ProgressBar) findViewById(Res.id("ct_account_progressbar_gradient"));
                // At 100 the bar is filled and then hidden 400 ms later, so the full bar shows
                // briefly. Any lower value makes the bar visible again, so a new load brings it
                // back.
                if (newProgress == 100) {
                    pb.setProgress(newProgress);
                    pb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    pb.setVisibility(View.VISIBLE);
                    pb.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AlLog.v("======> onPageStarted: %s", url);
                // The page stays invisible from the start of a load until onPageFinished shows it,
                // which hides partial rendering.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AlLog.v("++++++> onPageStarted: %s", url);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                AlLog.v("------> shouldInterceptRequest: %s", request.getUrl());
                // Only logs the URL; returning the default result lets the WebView load the
                // request normally.
                return super.shouldInterceptRequest(view, request);
            }
        });
        WebSettings settings = webView.getSettings();
        // The page gets JavaScript, DOM storage and database support, but no file access. On
        // Lollipop and later, mixed HTTP and HTTPS content is always allowed.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        String url;
        // The entry extra wins; otherwise the default protocol URL string resource is loaded.
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_ENTRY) != null) {
            url = getIntent().getStringExtra(EXTRA_ENTRY);
        } else {
            url = getString(Res.string("m4399_login_privacy_protocol_unicom"));
        }
        webView.loadUrl(url);
    }

    private void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        // Expects the id to exist in the layout, since the result of findViewById is used without
        // a check.
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    private AuthUiConfig getConfig() {
        // Looked up on every call, so onCreate and finish each read the carrier's config as it is
        // at that moment.
        return ((UnicomAccount) OneKeyMain.getInstance().getCarrier()).getUiConfig();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getConfig().getNavBarWidth(), getConfig().getNavBarHeight());
    }

    @Override
    public void onBackPressed() {
        final WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        // Back walks the page history first and leaves the screen only when there is nothing left
        // to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        // Passing true clears cached files on disk as well as in memory.
        webView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        // CookieManager is a process-wide singleton, so these removals affect every WebView in the
        // app, not just this page.
        cookieManager.removeAllCookie();
    }
}
