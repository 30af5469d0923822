/*
 * Hosts a web page in a fragment that can run inside an AbsActivity or be shown as a dialog.
 * Creator gathers the URL, progress style, navigation style and title into a Bundle. onCreate
 * reads the URL and progress style back through isStateValid. initViews then builds the navigation
 * bar, the web client and a file-choosing chrome client, and onViewCreated starts the load. Load
 * errors swap the page for an error view that offers a retry and a shortcut to system settings,
 * and back and close buttons follow the page history the same way the HTML dialog does.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    /**
     * Argument keys shared by Creator and the fragment's own reads; the progress style and title
     * keys are written as literals at each use.
     */
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    /**
     * Set from the arguments in isStateValid; it is an empty string when the arguments lack the
     * key, and stays null when there are no arguments.
     */
    protected String url;
    protected AlWebView webView;
    protected FileChooseWebChromeClient chromeClient;
    protected View errorView;
    /**
     * Passed to the web view in initViews; it is 0 unless the arguments carry a style.
     */
    protected int progressStyle;
    protected Navigation navigation;

    public static Creator Creator() {
        return new Creator();
    }

    /**
     * Collects arguments in a Bundle, then launches, adds, replaces or shows a fragment of
     * fragmentClass with them; each setter returns the builder so calls can be chained.
     */
    public static class Creator {
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        protected final Bundle args;

        protected Creator() {
            args = new Bundle();
        }

        public Creator url(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public Creator progress(int style) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", style);
            return this;
        }

        public Creator navigation(int navigationStyle) {
            args.putInt(KEY_NAVIGATION, navigationStyle);
            return this;
        }

        /**
         * Both title overloads write the same key, and a Bundle keeps one value per key, so
         * title(5) followed by title("Help") leaves only "Help".
         */
        public Creator title(Integer title) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Creator title(String title) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        /**
         * Lets a subclass of HtmlFragment be created with the same arguments.
         */
        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.fragmentClass = clazz;
            return this;
        }

        /**
         * Uses a full-screen theme without a title bar by default.
         */
        public void start(Activity activity,
                          Class<? extends AbsActivity> hostClazz) {
            start(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, hostClazz);
        }

        public void start(Activity activity, int theme,
                          Class<? extends AbsActivity> hostClazz) {
            // The host activity is launched with the fragment class, theme and arguments, and
            // builds the fragment from them.
            AbsActivity.Launcher(activity, hostClazz)
                    .fragment(fragmentClass)
                    .theme(theme)
                    .args(args)
                    .start();
        }

        /**
         * Does nothing unless the activity is an AbsActivity; replace follows the same rule.
         */
        public void add(FragmentActivity activity) {
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).addFragment(fragment);
            }
        }

        public void replace(FragmentActivity activity, boolean addToBackStack) {
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).replaceFragment(fragment, addToBackStack);
            }
        }

        /**
         * Shows the fragment as a dialog, using the fragment class name as its tag.
         */
        public void show(FragmentActivity activity) {
            AbsFragment fragment = create();
            fragment.show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }

        public AbsFragment create() {
            return AbsFragment.create(fragmentClass, args);
        }
    }

    /**
     * With no arguments the style is NONE, and with arguments but no navigation key it defaults to
     * OUTSIDE. Both bar styles inflate their stub and find the bar inside the fragment's content
     * view. Only the outside bar shows a title, and only when resolveTitle returns a non-empty
     * one.
     */
    private Navigation createNavigation() {
        int navigationStyle = Navigation.NAVIGATION_NONE;
        if (getArguments() != null) {
            navigationStyle = getArguments().getInt(KEY_NAVIGATION, Navigation.NAVIGATION_OUTSIDE);
        }
        boolean hasNavigation = navigationStyle == Navigation.NAVIGATION_OUTSIDE ||
                navigationStyle == Navigation.NAVIGATION_INSIDE;
        if (hasNavigation) {
            boolean isInside = navigationStyle == Navigation.NAVIGATION_INSIDE;
            ViewStub stub = findView(isInside ? Res.id("m4399_webview_stub_inside_nav") :
                    Res.id("m4399_webview_stub_outside_nav"));
            stub.inflate();
            Navigation nav = new Navigation(contentView);
            String title = resolveTitle();
            if (!isInside && !TextUtils.isEmpty(title)) {
                nav.title(title);
            }
            return nav;
        } else {
            return new Navigation.EmptyNavigation(getContext());
        }
    }

    /**
     * Makes back run closeDialog; used when the page has no history and after a load error.
     */
    private void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_support_fragment_html");
    }

    /**
     * Returns false only when there is no application context, and it still fills the fields from
     * the arguments before returning true. Because onCreate calls it, url and progressStyle are
     * ready before initViews runs.
     */
    @Override
    protected boolean isStateValid() {
        if (AlContext.appContext() == null) {
            return false;
        }
        Bundle args = getArguments();
        if (args != null) {
            progressStyle = args.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            url = args.getString(KEY_ENTRY_URL, "");
        }
        return true;
    }

    @Override
    protected void initViews() {
        // The navigation is created first, because the client's onPageFinished uses it.
        navigation = createNavigation();
        webView = findView(Res.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page with history gets back-to-previous-page plus a separate close button;
                // otherwise back closes the fragment.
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
        // Kept in a field so that onActivityResult can forward results to it.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[0];
    }

    /**
     * When shown as a dialog the fragment is dismissed; otherwise goBack is used to leave it.
     */
    protected void closeDialog() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does not call super; every result goes to the chrome client.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return value is ignored here; the call is made so that the argument fields are
        // filled before the views are built.
        isStateValid();
        // Sets the style and theme used if the fragment is shown as a dialog.
        setStyle(STYLE_NORMAL, AlContext.activityTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A non-cancelable dialog ignores the back key and touches outside it, so closing goes
        // through closeDialog.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AlContext.options().dialogAnim);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is still null if the view was never created.
        if (webView != null) {
            WebView nativeView = webView.findViewById(Res.id("m4399_native_webview"));
            if (nativeView != null) {
                nativeView.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The error view belonged to the destroyed view hierarchy, so clearing it makes the next
        // error inflate the stub of the new hierarchy.
        errorView = null;
    }

    @Override
    public void onUrlError(String url, String description) {
        // The stub is inflated only on the first error for the current view, and later errors
        // reuse the result.
        if (errorView == null) {
            ViewStub stub = findView(Res.id("m4399_webview_stub_error_view"));
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // After an error, back closes the fragment, replacing any go-back listener that an earlier
        // page bound.
        bindBackAction();
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries by showing the web view again and reloading the entry URL, not
                        // the URL that failed.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        webView.reloadUrl(HtmlFragment.this.url);
                    }
                });
        errorView.findViewById(Res.id("m4399_webview_error_view_header")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system settings screen from the fragment.
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on initViews having already set webView; this fragment is passed as the error
        // handler for the load.
        webView.loadUrl(url, this, urlInterceptors());
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Replaces the client from initViews with one that keeps the same back and close switching and
     * also reports AlResult.OK to the listener each time a page starts loading. Nothing happens if
     * the listener is null, or if webView is still null because initViews has not run yet.
     */
    protected void bindPageStartListener(final AlListener<Void> listener) {
        if (webView != null && listener != null) {
            webView.setWebViewClient(new AlWebClient(getContext(), webView) {

                @Override
                public void onPageFinished(WebView view, String url) {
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

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Called after super, so the base client's own page-start handling runs first.
                    listener.onFinished(AlResult.OK);
                }
            });
        }
    }
}
