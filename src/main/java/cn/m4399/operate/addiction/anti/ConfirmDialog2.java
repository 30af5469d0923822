/*
 * Shows a confirmation dialog whose buttons come from the caller's builder and whose title and
 * body are drawn in two AlignTextViews. Taps on labels inside either text reach onFinished, which
 * sends the label's data string, with this dialog and the owner activity, to UrlRouter.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.component.UrlRouter;

class ConfirmDialog2 extends CloseDialog implements AlListener<String> {
    private final String title;
    private final String content;

    ConfirmDialog2(final Activity activity, AbsDialog.Builder builder, String title,
            String content) {
        super(activity, builder.layout(Res.layout("m4399_ope_atv_confirm_dialog")));

        // The owner activity is read back in onFinished whenever a label is tapped.
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void bindExtras() {
        AlignTextView titleView = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView contentView = (AlignTextView) findViewById(Res.id
                ("m4399_ope_id_atv_content"));

        titleView.setData(this.title, Res.color("m4399_ope_color_333333"),
                4.5f, 16);
        contentView.setData(this.content, Res.color("m4399_ope_color_666666"),
                2f, 14);

        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
