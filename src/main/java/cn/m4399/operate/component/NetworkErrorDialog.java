/*
 * Shows a network-error dialog that cannot be cancelled and has two actions wired in bindExtras.
 * One opens the system Wi-Fi settings if an activity can handle them. The other opens a help page,
 * chosen by isMiui, which reads a system property through reflection. The page gets from and name
 * query parameters, with name being the app label from getAppName. Failures in either action are
 * logged, not thrown.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.log.JUL;

import java.lang.reflect.Method;

public class NetworkErrorDialog extends ActionDialog {
    private static final String COMMON_GUIDE_URL = "https://help.example/guide_common.html";
    private static final String MIUI_GUIDE_URL = "https://help.example/guide_miui.html";

    public NetworkErrorDialog(Activity hostActivity, AbsDialog.Builder builder) {
        super(hostActivity,
                builder.width(Res.dimen("m4399_ope_dialog_width_304"))
                        .layout(Res.layout("m4399_ope_network_error_dialog"))
                        .cancelable(false)
                        .title(Res.string("m4399_ope_network_error_dialog_title")));
    }

    @Override
    protected void bindExtras() {
        setOnClick(Res.id("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // resolveActivity is checked first so that a device without a Wi-Fi settings
                // screen only gets a log line instead of an exception.
                if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(intent);
                } else {
                    JUL.sLog.e("can not open wifi settings");
                }
            }
        });

        setOnClick(Res.id("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri guide = Uri.parse(isMiui() ? MIUI_GUIDE_URL : COMMON_GUIDE_URL);
                // Example: an app labelled "My Game" adds from=sdk&name=My%20Game, because
                // appendQueryParameter encodes the values. A failed label lookup adds an empty
                // name.
                guide = guide.buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", getAppName())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, guide);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    JUL.sLog.e("can not open webpage");
                }
            }
        });
    }

    private String getAppName() {
        String appName = "";
        // Any failure while reading the label leaves the result as "".
        try {
            Context app = AlContext.appContext();
            appName = app.getPackageManager()
                    .getApplicationLabel(app.getApplicationInfo())
                    .toString();
        } catch (Throwable ignored) {

        }
        return appName;
    }

    private boolean isMiui() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class, String.class);
            // A missing property returns the default "", which counts as false, and any reflection
            // error also returns false.
            Object ret = method.invoke(null, "ro.miui.ui.version.name", "");
            return AlText.nonEmpty((String) ret);
        } catch (Throwable e) {
            return false;
        }
    }
}
