/*
 * Shows a small dialog sized to wrap its content, with a circular progress icon and an optional
 * message. Both constructors use the same layout, width and theme. One resolves the message from a
 * string resource when the dialog is built, and the other takes the text as given. The message is
 * bound only when it is non-empty, and setMessage can replace it later by resource id.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;

public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity activity, int messageRes) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress_layout")).
                width(ViewGroup.LayoutParams.WRAP_CONTENT).theme(Res.style("m4399.Theme.Dialog.Base")));
        message = Res.getString(messageRes);
    }

    public ProgressDialog(Activity activity, CharSequence msg) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress_layout")).
                width(ViewGroup.LayoutParams.WRAP_CONTENT).theme(Res.style("m4399.Theme.Dialog.Base")));
        message = msg;
    }

    /**
     * Builds the dialog and shows it at once; the caller keeps the returned dialog so it can
     * dismiss it.
     */
    public static ProgressDialog show(Activity activity, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }

    @Override
    protected void bindContent() {
        // A null or empty message leaves the message view as the layout defines it.
        if (!TextUtils.isEmpty(message)) {
            setText2(Res.id("m4399_id_tv_progress_message"), message);
        }
    }

    @Override
    protected void bindExtras() {
        ImageView iconCpb = findViewById(Res.id("m4399_id_iv_cpb"));
        CircleProgressController.apply(iconCpb, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    /**
     * Takes only a resource id, unlike the constructor that accepts text directly.
     */
    public void setMessage(int msgRes) {
        setTextRes(Res.id("m4399_id_tv_progress_message"), msgRes);
    }
}
