/*
 * Dialog with a title and up to two action buttons, taken from the Builder. Each button sits in a
 * ViewStub that is inflated only when the button has a label, and clicks are passed to the
 * builder's DialogInterface listeners with BUTTON_NEGATIVE or BUTTON_POSITIVE. Styling depends on
 * how many buttons exist: two get a divider between them, one gets a single-button background, and
 * with none the action area is hidden.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public abstract class ActionDialog extends AbsDialog {
    protected void setButtonListener(int btnId,
                                     final int which,
                                     final DialogInterface.OnClickListener listener) {
        View view = findViewById(btnId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets this dialog and the button constant; the dialog is not
                    // dismissed here.
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }

    public ActionDialog(Activity activity, Builder params) {
        super(activity, params);
    }

    @Override
    protected void bindContent() {
        // Title text wins over titleRes; with neither, an empty title view is hidden.
        if (params.title != null) {
            setTitle(params.title);
        } else if (params.titleRes > 0) {
            setTitle(params.titleRes);
        } else {
            TextView title = (TextView) findViewById(Res.id("m4399_id_tv_dialog_title"));
            if (title != null && TextUtils.isEmpty(title.getText())) {
                title.setVisibility(View.GONE);
            }
        }

        // Negative button
        boolean hasNegative = hasLabel(params.negativeText, params.negativeTextRes);
        // The stub is inflated before the label is set, because the TextView is inside it.
        if (hasNegative) {
            inflateStub(Res.id("m4399_id_stub_negative_container"));

            // The resource id is used only when the text label is empty.
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextRes(Res.id("m4399_id_tv_negative"), params.negativeTextRes);
            } else {
                setText2(Res.id("m4399_id_tv_negative"), params.negativeText);
            }
            // Without a listener, the button is shown but does nothing when tapped.
            if (params.negativeListener != null) {
                setButtonListener(Res.id("m4399_id_tv_negative"), BUTTON_NEGATIVE,
                        params.negativeListener);
            }
        }
        // Positive button
        boolean hasPositive = hasLabel(params.positiveText, params.positiveTextRes);
        if (hasPositive) {
            inflateStub(Res.id("m4399_id_stub_positive_container"));

            if (TextUtils.isEmpty(params.positiveText)) {
                setTextRes(Res.id("m4399_id_tv_positive"), params.positiveTextRes);
            } else {
                setText2(Res.id("m4399_id_tv_positive"), params.positiveText);
            }
            if (params.positiveListener != null) {
                setButtonListener(Res.id("m4399_id_tv_positive"), BUTTON_POSITIVE,
                        params.positiveListener);
            }
        }

        setVisibleOrGone(Res.id("m4399_id_dialog_actions_container"), hasNegative || hasPositive);
        // Two buttons get a divider between them; a lone button gets the single background, and a
        // lone negative one also gets the primary colour.
        if (hasNegative && hasPositive) {
            // Middle divider
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                TextView negative = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
                //noinspection deprecation
                negative.setTextColor(Res.getColor(Res.color("m4399_color_primary")));
                negative.setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));
            }
            if (hasPositive) {
                View positive = findViewById(Res.id("m4399_id_tv_positive"));
                positive.setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));
            }
            // With no buttons, the button container and divider are hidden as well.
            if (!hasNegative && !hasPositive) {
                View btns = findViewById(Res.id("m4399_id_btn_container"));
                if (btns != null) {
                    btns.setVisibility(View.GONE);
                }
                View divider = findViewById(Res.id("m4399_id_divider_v"));
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // Applies the width while onCreate runs, before the first focus change.
        applyWidth();
    }

    private boolean hasLabel(CharSequence text, int textRes) {
        // Example: text "" with resource 0 gives false; null text with a positive resource id
        // gives true.
        return !TextUtils.isEmpty(text) || textRes > 0;
    }
}
