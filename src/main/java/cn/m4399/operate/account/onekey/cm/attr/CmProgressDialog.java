/*
 * Loading dialog that cannot be cancelled by touch and that spins a logo supplied by the caller
 * with a rotate animation once its window changes focus.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

public class CmProgressDialog extends AlertDialog {
    private final int logoResId;

    public CmProgressDialog(Context context, int logoResId) {
        super(context);
        this.logoResId = logoResId;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Releasing any key dismisses the dialog. Returning true for the back key consumes both
        // its press and its release, so the default back handling never runs.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether focus is gained or lost, so the logo is set again
        // and the rotation restarts each time. The view exists only after onCreate has set the
        // layout.
        ImageView iv = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        iv.setImageResource(logoResId);

        Animation rotate = AnimationUtils.loadAnimation(getContext(), Res.anim("ct_account_rotate_anim_iv"));
        iv.startAnimation(rotate);
    }
}
