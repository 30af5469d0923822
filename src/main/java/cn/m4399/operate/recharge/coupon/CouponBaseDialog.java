/*
 * Base for full-width HTML coupon dialogs. It keeps the window laid out correctly across screen
 * rotations and sends close broadcasts on taps in the outer area. show applies notch and window
 * layout, registers a close receiver and, on API 17 and above, a rotation-vector sensor listener.
 * dismiss unregisters both and nulls them, so a later show registers them again. Sensor events
 * only trigger a read of the display rotation, and the layout is applied again when that rotation
 * differs from the last one seen.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class CouponBaseDialog extends HtmlDialog implements SensorEventListener {
    private boolean fullscreen;
    private BroadcastReceiver viceReceiver;
    /**
     * -1 matches no display rotation, so the first sensor event always applies the layout again.
     */
    private int lastRotation = -1;

    private SensorManager sensorManager;
    private Sensor sensor;

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    public CouponBaseDialog(Activity ctx, String url, int loadMethod, AbsDialog.Builder builder) {
        super(ctx, url, loadMethod, builder);
        setOwnerActivity(ctx);
    }

    protected void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (viceReceiver != null) {
            DialogLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), viceReceiver);
            viceReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        WindowManager w = getOwnerActivity().getWindowManager();
        int rotation = w.getDefaultDisplay().getRotation();
        FabController.LOG.v("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        // Sensor events arrive continuously, so this returns early unless the rotation changed.
        // For example, staying at 1 is skipped, while going from 1 to 3 applies the layout again.
        if (lastRotation == rotation) {
            return;
        }

        lastRotation = rotation;
        DialogLayoutHelper.applyNotchMode(getWindow(), rotation);
        DialogLayoutHelper.applyDialogWindow(this, fullscreen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is checked for hits; all other actions pass straight through.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        boolean hit;
        // Cloud configs are treated as portrait. In portrait, a lift above the heightPadding
        // dimension counts as a hit; in landscape, a lift to the right of the viceWidth dimension
        // does. A hit broadcasts a close to the owner activity, and the event still reaches super
        // afterwards.
        boolean isVerticalScreen = OperateCenter.getInstance().getConfig().isForCloud()
                ? true : ProviderHub.getInstance().getFabController().isPortrait();
        if (isVerticalScreen) {
            hit = event.getY() < DialogLayoutHelper.getDimension(true, "heightPadding");
        } else {
            hit = event.getX() > DialogLayoutHelper.getDimension(false, "viceWidth");
        }

        if (hit) {
            DialogLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();
        Window w = getWindow();

        // Apply the notch support for current window.
        DialogLayoutHelper.applyNotchMode(w, DialogLayoutHelper.getScreenRotation());
        DialogLayoutHelper.applyDialogWindow(this, fullscreen);
        // The receiver is kept in a field so that dismiss can unregister it.
        viceReceiver = DialogLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        // Lay the window out over the whole screen.
        if (w != null) {
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Watch rotation changes to re-apply the window layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sensorManager == null) {
            // Registers only when no sensor manager is held, so a repeated show before dismiss
            // does not add a second listener.
            this.sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
