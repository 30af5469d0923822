/*
 * Shows a titled web page in a closable dialog whose navigation bar has a back action and a close
 * action. When the title equals the information-center string, the container is drawn with a
 * software layer and no URL interceptor is installed. Otherwise, if the game box router action is
 * installed, links of the form gamebox.example/mobile/<positive number>.html open the game box tab
 * for that number. On dismiss, the inner native WebView is destroyed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String title;

    public UserCenterHtmlDialog(Activity context, String title, String url) {
        super(context, false, url, 0);
        this.title = title;
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        View container = findViewById(Res.id("m4399_ope_id_ll_container"));

        // A software layer is used only for the information-center title; every other title keeps
        // the default layer.
        if (title.equals(Res.getString(Res.string("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        new Navigation(container)
                .title(title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeSelf();
                            }
                        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The native WebView is looked up as a child of this.webView and destroyed only after the
        // superclass dismiss has run.
        WebView webView = (WebView) this.webView.findViewById(Res.id("m4399_native_webview"));

        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] urlInterceptors() {
        // Both conditions are required: a title other than the information center, and an
        // installed router action. Otherwise no interceptors are returned.
        if (!title.equals(Res.getString(Res.string("m4399_ope_uc_information_center"))) &&
                GameBoxLauncher.isActionInstalled("com.m4399.gamecenter.action.ROUTER")) {
            return new UrlInterceptor[]{new UrlInterceptor() {
                @Override
                public boolean test(String url) {
                    return AlChecker.isGameBoxInstalled()
                            && TextUtils.indexOf(url, "http://gamebox.example/mobile") != -1
                            && TextUtils.isDigitsOnly(Uri.parse(url).
                            getLastPathSegment().replace(".html", ""))
                            && Integer.parseInt(Uri.parse(url)
                            .getLastPathSegment()
                            .replace(".html", "")) > 0;
                }

                @Override
                public boolean intercept(WebView view, String url) {
                    int routerId = Integer.parseInt(Uri.parse(url)
                            .getLastPathSegment()
                            .replace(".html", ""));
                    // The number taken from the URL selects the game tab, and the trace resource
                    // marks the launch as coming from the index page.
                    new GameBoxLauncher().setTraceRes(Res.string("m4399_ope_game_box_from_index"))
                            .forGameTab(routerId)
                            .launchOn(getOwnerActivity());
                    return false;
                }
            }};
        }
        return null;
    }
}
