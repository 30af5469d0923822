/*
 * Confirmation dialog that adds an optional scrollable message below ActionDialog's title and
 * buttons, with a fixed width and layout.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public class ConfirmDialog extends ActionDialog {
    private CharSequence message;

    public ConfirmDialog(Activity activity, Builder params) {
        // Sets the width and layout on the caller's builder itself, so a reused builder keeps
        // them.
        super(activity, params.width(Res.dimen("m4399_dialog_width_304"))
                .layout(Res.layout("m4399_ope_support_dialog_confirm_layout")));
    }

    public ConfirmDialog(Activity activity, Builder params, int messageRes) {
        this(activity, params);
        // The string is read from the activity's resources when the dialog is made.
        this.message = activity.getString(messageRes);
    }

    public ConfirmDialog(Activity activity, Builder params, CharSequence message) {
        this(activity, params);
        this.message = message;
    }

    @Override
    protected void bindExtras() {
        // With an empty message, the stub is never inflated and no message view appears.
        if (!TextUtils.isEmpty(message)) {
            ViewStub viewStub = findViewById(Res.id("m4399_component_stub_msg_view"));
            viewStub.inflate();

            TextView textView = findViewById(Res.id("m4399_component_tv_message"));
            // Lets long text scroll inside the TextView.
            textView.setMovementMethod(new ScrollingMovementMethod());

            textView.setText(message);
        }
    }
}
