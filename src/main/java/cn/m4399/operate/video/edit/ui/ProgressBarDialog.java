/*
 * Keeps max and progress in fields so they can be set before the dialog's views exist. bindExtras
 * finds the bar and replays both values and the percent text, and later setters update the bar
 * when present and refresh the text.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private ProgressBar progressBar;

    private int max = 100;
    private int progress = 0;

    public ProgressBarDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    private void updateMax() {
        // progressBar stays null until bindExtras runs, so earlier calls only store the field.
        if (null != progressBar) {
            progressBar.setMax(max);
        }
    }

    private void updateProgress() {
        if (null != progressBar) {
            progressBar.setProgress(progress);
        }
    }

    private void updateText() {
        // A max of zero shows 100 instead of dividing by zero; progress 37 of max 200 gives 18.5,
        // which rounds to 19 and shows as 19%.
        int percent = max == 0 ? 100 : Math.round(progress * 100f / max);
        String text = String.format(Locale.CHINA, "%d", percent) + '%';
        setText2(Res.id("m4399_ope_id_tv_progress"), text);
    }

    public void setMax(int max) {
        this.max = max;
        updateMax();
        updateText();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateProgress();
        updateText();
    }

    @Override
    protected void bindExtras() {
        progressBar = (ProgressBar) findViewById(Res.id("m4399_ope_id_pb_progress"));
        updateMax();
        updateProgress();
        updateText();
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
}
