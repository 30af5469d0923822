/*
 * This progress dialog starts the real clip as soon as its views are bound. It sends progress to a
 * ClipProgressListener and wires the cancel button to the task that the clip returns. Two
 * listeners share the cancelled flag: CancelClickListener sets it, and ClipProgressListener reads
 * it to decide whether a failure toast is shown.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.ClipTask;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class ClipProgressDialog extends ProgressBarDialog {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRange clipRange;
    final AlListener listener;

    boolean cancelled = false;

    ClipProgressDialog(VideoEditFragment fragment, Activity activity, AbsDialog.Builder builder,
            VideoEditFragment.ClipRange clipRange, AlListener listener) {
        super(activity, builder);
        this.fragment = fragment;
        this.clipRange = clipRange;
        this.listener = listener;
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // A range of 0 to 10000 gives the bar fine steps for fractional progress.
        setMax(10000);
        setProgress(0);

        final ClipTask task = fragment.clipper.clip(clipRange.inputPath,
                clipRange.startMs, clipRange.durationMs,
                clipRange.outputPath, new ClipProgressListener(this));
        setOnClick(Res.id("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
