/*
 * Shows the queued startup ads in StartupAd.ads one at a time in an HTML dialog; the head of the
 * list is the current ad. bindExtras shows the first ad's local file. A non-empty gif file loads
 * into the web view through a small HTML page, a png with a cached bitmap goes into the image
 * view, and any other file skips to the next ad. Touching the ad runs its enter action and reports
 * an event; the close button reports event 71 and advances. hasClicked links a click to the later
 * loss of window focus, which also advances the queue.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.io.File;

import org.json.JSONObject;

class SplashDialog extends HtmlDialog {

    /**
     * Set on touch, cleared by showNext and read in onWindowFocusChanged.
     */
    private boolean hasClicked;

    public SplashDialog(Activity activity, String cachePath, int theme, AbsDialog.Builder builder) {
        super(activity, cachePath, theme, builder);
        // getOwnerActivity later supplies this activity to ActionLauncher.runAction.
        setOwnerActivity(activity);
    }

    /**
     * Binds the close button and the touch handler to the view with this id; it is called again
     * for each ad shown, replacing the earlier listeners.
     */
    private void bindButtons(int resId) {
        setVisibleOrGone(Res.id("m4399_ope_special_shaped_iv_close"), true);
        setOnClick(Res.id("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent(71);
                showNext();
            }
        });

        findViewById(resId).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts, and returning false leaves the event unconsumed, so the
                // view still handles it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An empty queue just advances, and showNext then dismisses the dialog.
                    if (StartupAd.ads.size() == 0) {
                        showNext();
                        return false;
                    }
                    ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
                    actionModel.parse(StartupAd.ads.get(0).enter);
                    ActionLauncher.runAction(getOwnerActivity(), actionModel);
                    if (AlChecker.isGameBoxInstalled()) {
                        reportEvent(69);
                    } else {
                        reportEvent(70);
                    }
                    hasClicked = true;
                }
                return false;
            }
        });
    }

    private void reportEvent(int attrId) {
        // Attaches the head ad's adId as {"id": ...}; if put fails, the trace is printed and an
        // empty object is sent.
        JSONObject object = new JSONObject();
        try {
            object.put("id", StartupAd.ads.get(0).adId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClickEventReporter.reportEventWithExtend(attrId, object.toString());
    }

    @Override
    public void onUrlError(String url, String error) {
        // ignore
    }

    private String buildHtml(String path) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + path + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    private void showImage(String pathName) {
        if (TextUtils.isEmpty(pathName)) {
            return;
        }
        // The gif branch needs an existing, non-empty file; the png branch needs a non-null cached
        // bitmap. Both are chosen by the path's suffix alone.
        if (pathName.endsWith("gif") && new File(pathName).exists() && new File(pathName).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.setTranslate();
            webView.findViewById(Res.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
            WebView myWebView = (WebView) webView.findViewById(Res.id("m4399_native_webview"));
            // Base URL, MIME type, encoding and history URL are all passed as null.
            myWebView.loadDataWithBaseURL(null, buildHtml("file://" + pathName), null, null, null);
            findViewById(Res.id("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            bindButtons(Res.id("m4399_native_webview"));
        } else if (pathName.endsWith("png") && StartupAd.FILE_CACHE.getBitmap(pathName) != null) {
            webView.setVisibility(View.GONE);
            ImageView imageView = findViewById(Res.id("m4399_ope_special_shaped_iv_pic"));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(StartupAd.FILE_CACHE.getBitmap(pathName));
            bindButtons(Res.id("m4399_ope_special_shaped_iv_pic"));
        } else {
            showNext();
        }
    }

    /**
     * Shows the next ad, or dismisses the dialog when none is left.
     */
    private void showNext() {
        hasClicked = false;
        // With 3 ads, the head is dropped and the former second ad is shown; with 1 or 0 ads, the
        // list is cleared and the dialog dismissed.
        if (StartupAd.ads.size() > 1) {
            StartupAd.ads.remove(0);
            // showImage calls showNext again when an ad can't be shown, so unusable ads are
            // skipped one after another.
            showImage(StartupAd.ads.get(0).localPath);
        } else {
            StartupAd.ads.clear();
            // The dismiss is posted to the main looper, so it runs on the main thread after the
            // current work.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            SplashDialog.this.dismiss();
                        }
                    });

        }
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // At least one ad must be queued when the dialog binds.
        showImage(StartupAd.ads.get(0).localPath);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus lost after a click on the ad: move on to the next one.
        if (!hasFocus && hasClicked) {
            showNext();
        }
    }
}
