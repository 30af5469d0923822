/*
 * Makes an HtmlDialog fill the screen. The four-argument constructor sets a black, untitled
 * full-screen theme, the html layout, full width and cancelable on the caller's builder before
 * passing it to the base class. bindExtras adds notch handling after the base binding has run. The
 * single url interceptor matches urls that begin with a custom scheme prefix.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * The Html Dialog, shown full-screen.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.Builder builder) {
        // Passes 0 as themeResId; the full-screen theme is still requested through the builder in
        // the other constructor.
        this(activity, url, 0, builder);
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // Runs after super.bindExtras(), so the base binding happens first and notch support is
        // then applied to this dialog.
        NotchAdapter.supportDialog(this);
    }

    @Override
    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[] {
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // The prefix test is case-sensitive, so an upper-case scheme does not
                        // match.
                        return url.startsWith("m4399://");
                    }

                    // Matched urls are not handled here.
                    @Override
                    public boolean intercept(WebView view, String url) {
                        return false;
                    }
                }
        };
    }

    public HtmlFullScreenDialog(Activity activity, String url, int themeResId, AbsDialog.Builder builder) {
        // These builder settings replace any theme, layout, width or cancelable values the caller
        // set on the same builder.
        super(
                activity,
                url,
                themeResId,
                builder
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .layout(Res.layout("m4399_ope_support_fragment_html"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true));

        // Makes getOwnerActivity() on this dialog return the launching activity.
        setOwnerActivity(activity);
    }
}
