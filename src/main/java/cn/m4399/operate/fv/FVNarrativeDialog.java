/*
 * Shows a narrative dialog from FvConfig with a title, body text and two buttons, routing links
 * tapped in the text to UrlRouter through onFinished. Unlike the status dialog, the button
 * listeners are passed straight through with no user-validity check.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVNarrativeDialog extends ActionDialog implements AlListener<String> {
    private final FvConfig info;

    public FVNarrativeDialog(Activity activity,
                             FvConfig info,
                             DialogInterface.OnClickListener negativeListener,
                             DialogInterface.OnClickListener positiveListener) {
        // The primary button's text goes on the negative button and the secondary's on the
        // positive one.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_face_verify_narrative"))
                .width(Res.dimen("m4399_ope_dialog_width_big"))
                .negativeButton(info.primaryButton.text, negativeListener)
                .positiveButton(info.secondaryButton.text, positiveListener));
        this.info = info;
        setOwnerActivity(activity);
    }

    @Override
    protected void bindExtras() {
        AlignTextView alignTitleView = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_title"));
        AlignTextView alignContentView = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_content"));
        // When either text is empty only the title view is filled, with whichever text is present:
        // title "" and content "abc" put "abc" in the title view and leave the content view unset.
        // Both views are filled only when both texts are non-empty.
        if (TextUtils.isEmpty(info.title) || TextUtils.isEmpty(info.content)) {
            if (TextUtils.isEmpty(info.title)) {
                alignTitleView.setData(info.content, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            } else {
                alignTitleView.setData(info.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            }
        } else {
            alignTitleView.setData(info.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            alignContentView.setData(info.content, Res.color("m4399_ope_color_333333"), 4.f, 14);
        }
        alignTitleView.setOnALabelClick(this);
        alignContentView.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
