package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;

/**
 * Brings back a ball hidden with the sensor option once the device is turned face down and up
 * again, and tells which devices can do that.
 */
public class DeviceSupport implements SensorEventListener {
    /**
     * Gravity along the screen normal, in m/s², beyond which the screen counts as facing down or
     * up.
     */
    private static final float FLIP_GRAVITY = 7f;

    private SensorManager sensorManager;
    private boolean listening;
    private boolean faceDown;

    void attach(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts watching for a flip; does nothing before attach() or without an accelerometer.
     */
    void show() {
        if (sensorManager == null || listening) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // This clears any face-down state left over from an earlier watch.
            faceDown = false;
            // registerListener may return false. listening then stays false, so hide() does
            // nothing and show() may try again.
            listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void hide() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[2] is the acceleration along the screen normal, near +9.8 face up and near -9.8
        // face down.
        float z = event.values[2];
        // The screen must first pass face down, then face up. The band between -7 and 7 keeps
        // tilting from counting as a flip.
        if (z < -FLIP_GRAVITY) {
            faceDown = true;
        } else if (faceDown && z > FLIP_GRAVITY) {
            // The listener is unregistered first, so one flip shows the ball only once.
            hide();
            ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static boolean isSensorSupported() {
        SensorManager manager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    static boolean isPadDevice() {
        int size = AlContext.appContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // SCREENLAYOUT_SIZE_UNDEFINED is 0, so an unknown size counts as a phone.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A phone with an accelerometer; a tablet is not turned over in play.
     */
    static boolean isFlipSupported() {
        return isSensorSupported() && !isPadDevice();
    }
}
