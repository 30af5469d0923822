/*
 * Shows a web page inside a dialog, with an optional navigation bar whose back button switches
 * between going back through the page history and closing the dialog. bindExtras builds the
 * navigation, installs a web client and then starts the load. It passes the dialog itself as the
 * error handler, so a failed load hides the page behind an error view that is inflated the first
 * time it is needed. Subclasses can supply URL interceptors, change how closing works and register
 * JavaScript interfaces. The native WebView inside the wrapper is destroyed once the dialog is
 * detached from its window.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlDialog extends AbsDialog implements UrlErrorHandler {
    /**
     * Loaded when the dialog binds its views, and loaded again on every retry from the error view.
     */
    protected final String url;
    protected AlWebView webView;
    /**
     * Stays null until the first load error, and is then reused for later errors, because a
     * ViewStub can be inflated only once.
     */
    protected View errorView;
    /**
     * Expected to be one of the Navigation.NAVIGATION_* values; any other value, including
     * NAVIGATION_NONE, gives a dialog without a bar.
     */
    private final int navigationStyle;
    private Navigation navigation;

    public HtmlDialog(Activity activity, String url, int navigationStyle, Builder builder) {
        super(activity, builder);
        this.url = url;
        this.navigationStyle = navigationStyle;
    }

    @Override
    protected void bindContent() {
        applyWidth();
    }

    /**
     * For the outside and inside styles, this inflates the matching stub and wraps the bar it
     * produces, and only the outside bar takes the dialog title. If both title and titleRes are
     * set, titleRes is applied second and wins. Without a bar, the title goes to the dialog
     * window, and an EmptyNavigation absorbs later back and close calls.
     */
    private Navigation createNavigation() {
        boolean hasNavigation = navigationStyle == Navigation.NAVIGATION_OUTSIDE ||
                navigationStyle == Navigation.NAVIGATION_INSIDE;
        if (hasNavigation) {
            boolean isInside = navigationStyle == Navigation.NAVIGATION_INSIDE;
            ViewStub stub = findViewById(isInside ? Res.id("m4399_webview_stub_inside_nav") :
                    Res.id("m4399_webview_stub_outside_nav"));
            stub.inflate();
            Navigation nav = new Navigation(findViewById(Res.id("m4399_navigation_bar")));
            if (!isInside) {
                CharSequence dialogTitle = params.title;
                if (dialogTitle != null) {
                    nav.title(dialogTitle);
                }
                int resId = params.titleRes;
                if (resId > 0) {
                    nav.title(resId);
                }
            }
            return nav;
        } else {
            CharSequence dialogTitle = params.title;
            if (dialogTitle != null) {
                setTitle(dialogTitle);
            }
            int resId = params.titleRes;
            if (resId > 0) {
                setTitle(resId);
            }
            return new Navigation.EmptyNavigation(getContext());
        }
    }

    /**
     * Makes back close the dialog, replacing any go-back listener that an earlier page bound.
     */
    private void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    /**
     * Empty by default; subclasses override it to have URLs handled before they load.
     */
    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[0];
    }

    protected void closeDialog() {
        dismiss();
    }

    @Override
    protected void bindExtras() {
        // The navigation must exist before the client is installed, because onPageFinished calls
        // into it.
        navigation = createNavigation();
        webView = findViewById(Res.id("m4399_webview_parent"));
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the page has history, back steps back in the web view and a separate close
                // button closes the dialog; otherwise back itself closes the dialog.
                if (webView.allowGoBack(url)) {
                    navigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                } else {
                    bindBackAction();
                }
                super.onPageFinished(view, url);
            }
        });
        // Passing this makes onUrlError the error callback for this load.
        webView.loadUrl(url, this, urlInterceptors());
    }

    /**
     * Only reached from the error view's click handler, so errorView has already been inflated by
     * then.
     */
    protected void reloadPage() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.reloadUrl(url);
    }

    /**
     * Looks the wrapper up by itself, so it works whether or not bindExtras has run yet.
     */
    protected void bindJsInterface(Object instance, String name) {
        webView = findViewById(Res.id("m4399_webview_parent"));
        webView.addJsInterface(instance, name);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The inner native WebView is found by id inside the wrapper and destroyed only if it is
        // present.
        WebView nativeView = webView.findViewById(Res.id("m4399_native_webview"));
        if (nativeView != null) {
            nativeView.destroy();
        }
    }

    @Override
    public void onUrlError(String url, String description) {
        if (errorView == null) {
            ViewStub stub = findViewById(Res.id("m4399_webview_stub_error_view"));
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        // Hides the page so that only the error view is visible.
        webView.setVisibility(View.GONE);
        // After an error, back closes the dialog, even if an earlier page had bound a go-back
        // listener.
        bindBackAction();
        // Tapping the error body retries the same URL, and tapping the header opens the system
        // settings screen.
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadPage();
                    }
                });
        errorView.findViewById(Res.id("m4399_webview_error_view_header")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }
}
