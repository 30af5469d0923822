/*
 * Hosts the user-center web page in a full-width dialog and forwards native events to it through
 * opeApi script calls. bindExtras installs the opeNativeApi bridge, whose ready callback sets
 * jsReady. isOnEntryPage combines jsReady with a check that the current entry URL equals the
 * recovered main URL, and its result decides back-key handling and first-open notifications. show
 * registers the observer, close receiver, network monitor, rotation sensor and video receiver, and
 * dismiss removes them. The page's thread_video element is muted and then played on Wi-Fi or
 * paused on mobile data, and it is unmuted while shown full screen.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.WebViewLifecycleBinder;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.extension.fab.FabPreferences;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer, SensorEventListener {

    /**
     * The game key is appended to the action, so the receiver only matches broadcasts built with
     * the same key.
     */
    public static final String RECOVER_VIDEO_ACTION = "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private final boolean changeScreen;
    private final String url2;
    /**
     * When true, show and the bridge-ready callback skip the onShowVisible and onFirstOpenWindow
     * calls.
     */
    private boolean silent;
    /**
     * Written by the bridge-ready callback and by onUrlError, and read by isOnEntryPage, so it is
     * volatile.
     */
    private volatile boolean jsReady;

    private BroadcastReceiver userCenterReceiver;

    /**
     * Starts at -1, which no display rotation equals, so the first sensor event always applies
     * notch mode.
     */
    private int lastRotation = -1;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private WebViewLifecycleBinder videoController;
    private VideoActionBroadcastReceiver videoReceiver;

    public UserCenterDialog(Activity context, String url, String url2, boolean silent,
                            boolean changeScreen) {
        super(context, url, 2, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_uc_dialog"))
                .width(-1)
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
                .theme(Res.style("m4399.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        setOwnerActivity(context);
        this.url2 = url2;
        this.silent = silent;
        this.changeScreen = changeScreen;
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // Tracks the owner activity between onStart and onStop so the WebView follows its
        // lifecycle.
        videoController = new WebViewLifecycleBinder(getOwnerActivity().getApplication(), webView);
        webView.setTranslate();
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this, url2,
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                // At this point jsReady is normally still false, which makes
                                // isOnEntryPage false, so a first load fires onFirstOpenWindow
                                // here. On later shows where jsReady is already true on the entry
                                // page, show fires it instead.
                                if (!UserCenterDialog.this.silent && !isOnEntryPage()) {
                                    webView.invokeJsMethod("opeApi.onFirstOpenWindow");
                                }
                                setJsReady(true);
                            }
                        }), "opeNativeApi");
        webView.setWebChromeClient(new VideoChromeClient(webView));
        webView.setMediaPlaybackRequiresUserGesture();

        setupTouchHandler();
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private void refreshRedDot() {
        // On failure nothing happens. Otherwise the page shows the message red dot only if the
        // returned id has not been recorded as clicked.
        new ComplaintApi().fetchComplaint(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (!result.success()) {
                    return;
                }
                String id = result.data().json().optString("id");

                if (!new FabPreferences().hasClickedNewMsg(id)) {
                    webView.invokeJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    /**
     * The window's right and height dimensions are read once, when the handler is installed.
     */
    private void setupTouchHandler() {
        final int right =
                DialogLayoutHelper.getWindowDimension(getWindow(), "right");

        final int height =
                DialogLayoutHelper.getWindowDimension(getWindow(), "height");

        findViewById(Res.id("m4399_native_webview")).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // In portrait, a press in the bottom `height` pixels pauses the
                        // floating-button proxy; in landscape, a press in the rightmost `right`
                        // pixels does. For example, with a view height of 1000 and height 200, any
                        // y above 800 pauses it.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();

                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                if (y > v.getHeight() - height) {
                                    ProviderHub
                                            .getInstance()
                                            .getFabController()
                                            .pauseProxy();
                                }
                            } else if (x > (v.getWidth() - right)) {
                                ProviderHub
                                        .getInstance()
                                        .getFabController()
                                        .pauseProxy();
                            }
                        }

                        // Returning false leaves the touch to the WebView, so pages still get
                        // every press.
                        return false;
                    }
                });
    }

    private void pauseVideo() {
        evaluateJs("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        evaluateJs("{document.getElementById('thread_video').play();}");
    }

    /**
     * Android KitKat and later run the code with evaluateJavascript; older versions load it as a
     * javascript: URL. The braces keep the code in its own block.
     */
    private void evaluateJs(String jsCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsCode, null);
        } else {
            webView.loadUrl("javascript:" + jsCode);
        }
    }

    private void setVideoMuted(boolean mute) {
        evaluateJs(String.format("{document.getElementById('thread_video').muted = %b;}", mute));
    }

    private class VideoChromeClient extends AlWebView.BaseWebChromeClient {
        /**
         * Only ever cleared, so refreshRedDot runs once per client, the first time progress
         * reaches 100.
         */
        private boolean loadFinished = true;
        private boolean firstLoad = true;

        public VideoChromeClient(AlWebView wv) {
            super(wv);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 99 && loadFinished) {
                refreshRedDot();
                loadFinished = false;
            }
            // The placeholder is made visible on the very first progress report.
            if (firstLoad) {
                DialogLayoutHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }

        @Override
        public void onShowCustomView(View fsView, final WebChromeClient.CustomViewCallback callback) {
            // When the full-screen view closes, the listener tells the WebView through
            // onCustomViewHidden that the custom view is gone.
            FullscreenVideo.show(getOwnerActivity(), videoController, fsView,
                    new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            callback.onCustomViewHidden();
                        }
                    });

            muteVideo(false);
            playVideo();
        }

        @Override
        public void onHideCustomView() {
            // Leaving full screen re-mutes the video, then plays it on Wi-Fi or pauses it on
            // mobile data. Any other network type leaves playback as it was.
            FullscreenVideo.dismissFragment();
            resumeByNetwork();
            muteVideo(true);
            String network = Device.networkType();
            if (Device.networkTypeIsMobile(network)) {
                pauseVideo();
            } else if (Device.networkTypeIsWifi(network)) {
                playVideo();
            }
        }

        private void muteVideo(boolean mute) {
            evaluateJs(String.format("{\n"
                    + "    let videoEle = document.getElementById('thread_video');\n"
                    + "    videoEle.muted = %b;\n"
                    + "}\n", mute));
        }

        private void playVideo() {
            evaluateJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}");
        }

        private void pauseVideo() {
            evaluateJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}");
        }

        private void evaluateJs(String jsCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.webView.evaluateJavascript(jsCode, null);
            } else {
                UserCenterDialog.this.webView.loadUrl("javascript:" + jsCode);
            }
        }
    }

    /**
     * Returns false when there is no WebView or the page bridge has not reported ready. Otherwise
     * it compares the WebView's entry URL with the URL that NetworkContext recovery maps the
     * dialog URL to.
     */
    public boolean isOnEntryPage() {
        if (webView == null) {
            return false;
        }

        String bkUrl = NetworkContext
                .recovery().lookup(url);
        String prevUrl = webView.getEntryUrl();

        AlContext
                .supportLog
                .v("******: bkUrl: {0}, prevUrl: {1}", bkUrl, prevUrl);

        return prevUrl.equals(bkUrl) && jsReady;
    }

    /**
     * Sets whether the main js is loaded. {@link UserCenterJsInterface}
     *
     * @param ready `true` if main js is loaded and ready.
     */
    public void setJsReady(boolean ready) {
        jsReady = ready;
    }

    @Override
    public void show() {
        // The dialog is shown first so that the window exists before layout, notch and script
        // calls below touch it.
        super.show();

        if (!silent) {
            webView.invokeJsMethod("opeApi.onShowVisible");
        }
        DialogLayoutHelper.setNeedsRefresh(true);

        if (changeScreen) {
            webView.invokeJsMethod("opeApi.onChangeScreen");
        }
        DialogLayoutHelper.adjustDialogLayout(this);
        ProviderHub.getInstance().addObserver(this);

        userCenterReceiver = DialogLayoutHelper.registerCloseReceiver(getOwnerActivity(),
                UserCenterDialog.this, "userCenter");

        // Each network type change is forwarded to the page as the argument of
        // opeApi.networkChange.
        NetworkChangeMonitor.register(getOwnerActivity(), new NetworkChangeMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(String newType) {
                if (webView != null) {
                    webView.invokeJsMethod("opeApi.networkChange", newType);
                }
            }
        });

        DialogLayoutHelper.applyNotchMode(getWindow(), DialogLayoutHelper.getScreenRotation());

        if (!silent && isOnEntryPage()) {
            webView.invokeJsMethod("opeApi.onFirstOpenWindow");
        }

        // The sensor is registered only when none is held; dismiss clears sensorManager, so each
        // show after a dismiss registers again.
        if (sensorManager == null) {
            sensorManager = (SensorManager) AlContext.appContext()
                    .getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The cloud-pay flag is consumed here: the page is told once, and then the flag is reset
        // so later shows don't repeat it.
        if (PayManager.getInstance().isCloudPay()) {
            webView.invokeJsMethod("opeApi.onRecharge");
            PayManager.getInstance().setCloudPay(false);
        }

        // The coupon flag is consumed the same way here and in onWindowFocusChanged, whichever
        // runs first.
        if (CouponManager.getInstance().isShown()) {
            webView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setShown(false);
        }
        registerVideoReceiver(getOwnerActivity());
    }

    /**
     * Empty override, so nothing runs on detach and the superclass version is not called.
     */
    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void dismiss() {
        // The observer and close receiver are removed before the superclass dismiss; the network
        // monitor, sensor and video receiver are released after it.
        ProviderHub.getInstance().removeObserver(this);

        if (userCenterReceiver != null) {
            DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);
            userCenterReceiver = null;
        }

        super.dismiss();
        NetworkChangeMonitor.unregister(getOwnerActivity());

        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
        unregisterVideoReceiver(getOwnerActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Enables hardware acceleration on the dialog window before applying edge-to-edge layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        DialogLayoutHelper.applyEdgeToEdge(window);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop undoes these steps in reverse: untrack, unregister, then pause the WebView.
        videoController.register();
        videoController.track(getOwnerActivity());
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoController.untrack(getOwnerActivity());
        videoController.unregister();
        webView.onPause();
    }

    public void clearPage() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onUrlError(String errorUrl, final String data) {
        super.onUrlError(errorUrl, data);
        // Swaps the WebView for the error container and clears jsReady, so isOnEntryPage stays
        // false until the page reports ready again.
        final View container = findViewById(Res.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        DialogLayoutHelper.sendCloseViceBroadcast(getOwnerActivity());
        DialogLayoutHelper.setPlaceholderVisibility(UserCenterDialog.this, View.GONE);
        setJsReady(false);

        errorView
                .findViewById(Res.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry taps are ignored while there is no valid network. Otherwise the
                        // views are restored and the original dialog URL is reloaded.
                        if (!AlChecker.isNetworkValid()) {
                            return;
                        }
                        DialogLayoutHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);
                        webView.reloadUrl(url);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the entry page the page script handles the back key; elsewhere the dialog is
        // cancelled. In both cases the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOnEntryPage()) {
                webView.invokeJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only UserModel updates matter: the page is asked to refresh the user and a close-vice
        // broadcast is sent.
        if (data instanceof UserModel) {
            if (webView != null) {
                webView.invokeJsMethod("opeApi.onUserRefresh");
            }
            DialogLayoutHelper.sendCloseViceBroadcast(getOwnerActivity());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Strips every "uid-" prefix from the session coupons string. For uid 123, "[123-a,
        // 123-b]" becomes "[a, b]". This runs whenever focus is gained or lost.
        String progress = ProviderHub.getInstance().getSession().getCoupons().toString();
        String uid = ProviderHub.getInstance().getUserModel().uid + "-";
        progress = progress.replaceAll(uid, "");

        if (webView != null) {
            webView.invokeJsMethod("opeApi.couponRenderStatus", progress);
        }

        if (CouponManager.getInstance().isShown()) {
            webView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setShown(false);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation-vector event only triggers a check; the value used is the display rotation,
        // and notch mode is reapplied only when it differs from the last one seen.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            int rotation = getOwnerActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getRotation();
            if (lastRotation != rotation) {
                lastRotation = rotation;
                DialogLayoutHelper.applyNotchMode(getWindow(), rotation);
            }
        }
    }

    private void registerVideoReceiver(Activity activity) {
        // A second call while a receiver is held does nothing, so repeated shows register only
        // once.
        if (videoReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECOVER_VIDEO_ACTION);
        videoReceiver = new VideoActionBroadcastReceiver();

        // Android 13 and later require an export flag when registering; RECEIVER_EXPORTED is
        // passed on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication()
                    .registerReceiver(videoReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication()
                    .registerReceiver(videoReceiver, filter);
        }
    }

    private void unregisterVideoReceiver(Activity activity) {
        if (videoReceiver != null) {
            activity.getApplication()
                    .unregisterReceiver(videoReceiver);
            videoReceiver = null;
        }
    }

    public class VideoActionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RECOVER_VIDEO_ACTION.equals(action)) {
                resumeByNetwork();
            }
        }
    }

    /**
     * Mutes the video, then pauses it on mobile data or plays it on Wi-Fi. Other network types
     * leave playback unchanged.
     */
    private void resumeByNetwork() {
        setVideoMuted(true);
        String network = Device.networkType();
        if (Device.networkTypeIsMobile(network)) {
            pauseVideo();
        } else if (Device.networkTypeIsWifi(network)) {
            playVideo();
        }
    }
}
