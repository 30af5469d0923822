/*
 * Dialog form of the user-center HTML panel, with the same account bridge, tap-outside-to-close
 * and shared close broadcast as BaseCornerFragment. The constructor registers an application-level
 * receiver that dismisses the dialog when the close broadcast arrives. show adjusts the window for
 * notches and starts listening to the rotation-vector sensor. Each later rotation change reapplies
 * the notch layout. dismiss unregisters both the receiver and the sensor listener.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A base html dialog that can be closed by its close button.
 */
public class BaseHtmlCloseDialog extends HtmlDialog implements SensorEventListener {
    /**
     * Passed to UserCenterDialogs.setupLayout in bindExtras to choose between full-screen and
     * panel layout.
     */
    private final boolean fullScreen;
    private BroadcastReceiver closeReceiver;
    /**
     * Non-null only between show and dismiss; show tests it so the listener is registered once per
     * showing.
     */
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Starts at -1, outside the range of display rotations, so the first sensor event always
     * applies the notch layout.
     */
    private int lastRotation = -1;

    public BaseHtmlCloseDialog(Activity host, boolean fullScreen, String targetUrl, int navigationStyle) {
        super(host, targetUrl, navigationStyle,
                new Builder().layout(Res.layout("m4399_ope_uc_general_html"))
                        .cancelable(true)
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .theme(Res.style("m4399.Operate.UserCenterDialog.Theme")));
        setOwnerActivity(host);
        // Registered at construction, so a dialog that is never shown keeps its receiver until
        // dismiss is called.
        registerCloseReceiver(host);
        this.fullScreen = fullScreen;
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                try {
                    dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        // Android 13 and later take an explicit exported flag on receiver registration; older
        // versions only have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterDialogs.createCloseFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterDialogs.createCloseFilter());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Nulling both fields makes repeated dismiss calls skip the unregister steps, which would
        // otherwise target an already removed receiver or listener.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // use { @link cn.m4399.operate.account.AccountFacade#handleLoginError(Activity, int, String)}
        // in this interface
        webView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout parent = findViewById(Res.id("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        // The owner activity set in the constructor provides the metrics for the layout.
        UserCenterDialogs.setupLayout(getOwnerActivity(), parent, fullScreen);

    }

    protected void closeSelf() {
        // Broadcasts to every registered user-center view, including this dialog's own receiver,
        // which then dismisses it.
        UserCenterDialogs.sendCloseBroadcast(getOwnerActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogLayoutHelper.applyEdgeToEdge(getWindow());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor serves only as a signal that the device moved; the rotation itself is read
        // from the display.
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }

        // Example: turning from portrait (rotation 0) to landscape (rotation 1) gives lastRotation
        // 0 and rotation 1, so the notch mode is reapplied once and later events at rotation 1
        // return early.
        int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
        FabController.LOG.v("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        // Return if rotation is not changed.
        if (lastRotation == rotation) {
            return;
        }

        lastRotation = rotation;
        DialogLayoutHelper.applyNotchMode(getWindow(), rotation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void show() {
        super.show();

        // Applies the notch layout for the current rotation at once, because the sensor may not
        // report before the first frame.
        DialogLayoutHelper.applyNotchMode(getWindow(), DialogLayoutHelper.getScreenRotation());

        // The sensor manager comes from the application context; if dismiss and then show are
        // called again, the listener is registered again.
        if (sensorManager == null) {
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
