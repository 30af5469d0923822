/*
 * Provides an action dialog that can be closed remotely. While it is open, it listens on the
 * application context for a broadcast whose action is suffixed with the game key, and any matching
 * broadcast dismisses it. Dismissing unregisters the receiver immediately and closes the window
 * 800 ms later on a Handler.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Anti-addiction close dialog
 */
public class CloseDialog extends ActionDialog {
    // 关闭二级弹窗的广播事件名
    public final static String closeAction =
            "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    // 关闭二级弹窗的广播接收器
    private BroadcastReceiver closeReceiver;

    /**
     * Registers the close receiver as soon as the dialog is constructed, before it is shown.
     */
    public CloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);

        setOwnerActivity(activity);
        registerCloseReceiver(activity);
    }

    @Override
    protected void bindExtras() {
        // Nothing to do.
    }

    @Override
    public void dismiss() {
        // The receiver is nulled after it is unregistered, so a second dismiss does not unregister
        // it again, which would throw.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        // Exceptions from the delayed real dismiss are caught and printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }

    /**
     * Registers on the Application context rather than the activity, and removal happens in
     * dismiss.
     */
    private void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        };
        // From API 33 on, an exported or not-exported flag is required for runtime receivers. This
        // one is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(closeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(closeReceiver, filter);
        }
    }
}
