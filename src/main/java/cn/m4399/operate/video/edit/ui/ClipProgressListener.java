/*
 * Turns clip progress into dialog updates. On completion it fills and dismisses the dialog,
 * reports the clipped duration on success, and hands OK or BAD to the dialog's listener.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.ProgressListener;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class ClipProgressListener implements ProgressListener {
    final ClipProgressDialog clipDialog;

    ClipProgressListener(ClipProgressDialog clipProgressDialog) {
        this.clipDialog = clipProgressDialog;
    }

    @Override
    public void onStart() {
        clipDialog.setProgress(0);
    }

    @Override
    public void onProgress(float progress) {
        // Progress arrives as a fraction, so with the dialog max of 10000, a value of 0.25 sets
        // the bar to 2500.
        clipDialog.setProgress((int) (clipDialog.getMax() * progress));
    }

    @Override
    public void onFinished(boolean succeed, String message) {
        clipDialog.setProgress(clipDialog.getMax());
        clipDialog.dismiss();

        // A failure that follows a user cancel shows no toast; the listener still receives BAD.
        if (!clipDialog.cancelled && !succeed) {
            ActivityExt.toast(Res.string("m4399_ope_video_clip_failed"));
        }

        // Report when succeed
        if (succeed) {
            clipDialog.fragment.reportDuration(clipDialog.clipRange.durationMs);
        }
        clipDialog.listener.onFinished(succeed ? AlResult.OK : AlResult.BAD);
    }
}
