/*
 * Handles the clip dialog's cancel button. It first marks the dialog cancelled, so no failure
 * toast appears, then cancels the running clip task.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.ClipTask;

class CancelClickListener implements View.OnClickListener {

    final ClipTask task;
    final ClipProgressDialog clipDialog;

    CancelClickListener(ClipProgressDialog dialog, ClipTask task) {
        clipDialog = dialog;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        clipDialog.cancelled = true;
        task.cancel();
    }
}
