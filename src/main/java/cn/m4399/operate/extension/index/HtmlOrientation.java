/*
 * Opens an HTML page either as a full-screen dialog or as a fragment hosted in OperateActivity,
 * depending on whether the requested orientation matches the game's configured orientation. Both
 * static entry points first set the static landscape flag and then call launchByOrientation. When
 * the fragment path is taken, initViews later reads that same flag to lock the screen orientation,
 * and onDestroy puts back the game's configured orientation. Because the flag is static, a
 * fragment sees whatever value the most recent start call wrote.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlOrientation extends HtmlFullScreenFragment {
    private static boolean landscape = false;

    public static void startWithOrientationParam(
            Activity activity, CharSequence title, String url, String key) {
        // The marker must be preceded by "&". For example, key "ori" with url
        // "a?x=1&ori=landscape" gives landscape true and the url "a?x=1".
        landscape = url.contains(landscapeParam(key));
        url = url.replace(landscapeParam(key), "");
        // The title is converted with toString, so any character sequence is accepted.
        launchByOrientation(activity, title == null ? null : title.toString(), url);
    }

    private static String landscapeParam(String keyOfOrientation) {
        return "&" + keyOfOrientation + "=landscape";
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (landscape)
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected UrlInterceptor[] urlInterceptors() {
        UrlInterceptor interceptor = new UrlInterceptor() {

            @Override
            public boolean test(String url) {
                return url.startsWith("m4399://");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                return false;
            }
        };
        return new UrlInterceptor[]{interceptor};
    }

    @Override
    public void onDestroy() {
        // Restores the game's configured orientation before the superclass tears the fragment
        // down.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    public static void startWithOrientation(
            Activity activity, String title, String url, String orientation) {
        if ("follow_game".equals(orientation)) {
            // With "follow_game", landscape is the opposite of the game's portrait setting, so
            // launchByOrientation always takes the dialog branch.
            landscape = !OperateCenter.getInstance().getConfig().isPortrait();
        } else {
            // Only "horizontal" means landscape; any other value, including null, means portrait.
            landscape = "horizontal".equals(orientation);
        }
        launchByOrientation(activity, title, url);
    }

    private static void launchByOrientation(Activity activity, String title, String url) {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // True when the requested orientation equals the game's own orientation. A matching
        // request opens a dialog, and a different one opens a fragment in OperateActivity that
        // initViews then rotates.
        if ((portrait && !landscape) || (!portrait && landscape)) {
            new HtmlFullScreenDialog(activity, url,
                    new AbsDialog.Builder().title(title)).show();
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlOrientation.class)
                    .url(url)
                    .title(title)
                    .start(activity, OperateActivity.class);
        }
    }
}
