/*
 * Hosts a web page in an HtmlDialog and keeps the dialog's window layout in step with the screen
 * rotation. show() applies the layout once and registers a close-broadcast receiver. On API 17 and
 * later it also registers a rotation-vector sensor listener, and onSensorChanged reapplies the
 * layout whenever the display rotation differs from the last one seen. dismiss() unregisters both.
 * The first two constructors set ignoreRotation, which ignores rotation-0 sensor events, skips the
 * notch step in show() and passes touches straight through. The id-based constructor clears it,
 * which turns on tap-outside closing in onTouchEvent.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends HtmlDialog implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Starts at -1, a value that differs from every Surface rotation constant, so the first
     * counted sensor event always applies the layout.
     */
    private int lastRotation = -1;
    private final boolean fullScreen;
    /**
     * Fixed per constructor: true for the first two, false for the id-based one.
     */
    private final boolean ignoreRotation;
    /**
     * Non-null only between show() and dismiss(); dismiss() uses it to unregister and then clears
     * it.
     */
    private BroadcastReceiver receiver;

    public ViceDialog(Activity originActivity, String url, boolean fullScreen) {
        super(originActivity, url,
                2,
                new Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.ViceDialog.Theme"))
                        .transition(0)
        );
        setOwnerActivity(originActivity);
        this.fullScreen = fullScreen;
        this.ignoreRotation = true;
    }

    public ViceDialog(Activity originActivity, String url, Builder builder, boolean fullScreen) {
        super(originActivity, url, 0,
                builder
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.ViceDialog.Theme"))
                        .transition(0));
        setOwnerActivity(originActivity);
        this.fullScreen = fullScreen;
        this.ignoreRotation = true;
    }

    public ViceDialog(
            Activity originActivity, String url, boolean fullScreen, int id, boolean isErrorPage) {
        super(originActivity, url,
                id,
                new Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(isErrorPage
                                ? Res.style("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                                : Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
        );

        setOwnerActivity(originActivity);
        this.fullScreen = fullScreen;
        // The only constructor that reacts to rotation 0 and to taps outside the content.
        this.ignoreRotation = false;

        DialogLayoutHelper.setNeedsRefresh(true);
    }

    @Override
    public void dismiss() {
        // Both unregister steps are null-guarded and clear their field, so a second dismiss()
        // skips them and a later show() registers afresh.
        super.dismiss();
        if (receiver != null) {
            DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
            receiver = null;
        }
        if (sensorManager != null) {
            // Nulling the manager is what lets the null check in show() register the listener
            // again on the next show.
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();
        // Exposes the native bridge to page scripts under the name "opeNativeApi", with a listener
        // that ignores the result.
        webView.setTranslate();
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "",
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                    }
                }), "opeNativeApi");
        webView.addJsInterface(new ImmExtension(getOwnerActivity(), webView), "immExtension");

        // Page load progress is forwarded so the placeholder view can be shown or hidden as the
        // page loads.
        webView.setWebChromeClient(new ProgressChromeClient(this, webView));

        // Swallow clicks on the navigation bar
        View v = findViewById(Res.id("m4399_navigation_bar"));
        if (v != null)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        // Sets up the circular progress indicator inside the placeholder.
        ImageView cpb = (ImageView) findViewById(Res.id("m4399_ope_id_iv_cpb"));
        CircleProgressController.apply(cpb, Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor event only acts as a trigger; the rotation itself is read from the owner
        // activity's display, not from event values.
        int currentRotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
        FabController.LOG.v("{0}, {1}", String.valueOf(lastRotation), String.valueOf(currentRotation));

        // Returning here leaves lastRotation unchanged. For example, with lastRotation 1, an event
        // at 0 is dropped, and a following event at 1 equals lastRotation, so no layout is
        // applied.
        if (ignoreRotation && currentRotation == Surface.ROTATION_0) return;

        // Applying the layout only on a change keeps the frequent sensor callbacks from relaying
        // out the window each time.
        if (lastRotation != currentRotation) {
            lastRotation = currentRotation;
            DialogLayoutHelper.applyWindowLayout(
                    this,
                    ignoreRotation,
                    fullScreen,
                    currentRotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With ignoreRotation set, touches are never checked for closing.
        if (ignoreRotation) return super.onTouchEvent(event);

        // Only a finger lift counts. In portrait, a lift above the height padding closes the
        // dialog; in landscape, a lift to the right of the vice width does. Closing goes through
        // broadcasts, not a direct dismiss().
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (ProviderHub.getInstance().getFabController().isPortrait()) {
                final float paddingHeight = DialogLayoutHelper.getWindowDimension(getWindow(),
                        "heightPadding");
                if (event.getY() < paddingHeight) {
                    DialogLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                final float paddingWidth = DialogLayoutHelper.getWindowDimension(getWindow(),
                        "viceWidth");
                if (event.getX() > paddingWidth) {
                    DialogLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();

        // Notch handling uses the screen rotation at show time and is not redone on later rotation
        // changes.
        if (!ignoreRotation) {
            DialogLayoutHelper.applyNotchMode(window, DialogLayoutHelper.getScreenRotation());
        }

        DialogLayoutHelper.applyWindowLayout(
                this,
                ignoreRotation,
                fullScreen,
                DialogLayoutHelper.getScreenRotation());

        // Registered on every show; dismiss() is the only place that unregisters it.
        receiver = DialogLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        if (null != window) {
            window.setFlags(65792, 65792);
        }

        // Below API 17 no sensor is registered, so the layout follows rotation only at show time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The null guard keeps a second show() without a dismiss() from registering the
            // listener twice.
            if (sensorManager == null) {
                sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Holds the dialog only so that progress updates can reach the placeholder helper.
     */
    private static class ProgressChromeClient extends AlWebView.BaseWebChromeClient {
        private final Dialog dialog;

        public ProgressChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            DialogLayoutHelper.updatePlaceholderVisibility(dialog, newProgress);
        }
    }
}
