/*
 * Shows a notice dialog with a title and a message on the activity held by ProviderHub. The base
 * AbsDialog calls bindContent and bindExtras to wire the close button, fill in the texts and set
 * up a tap-to-toggle checkbox. The dialog also listens for link taps in the message and passes
 * each tapped string to UrlRouter.
 */
package cn.m4399.operate.account.notice;

import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class NoticeDialog extends AbsDialog implements AlListener<String> {
    private final String title;
    /**
     * Not final because bindExtras rewrites it, turning each CRLF pair into an HTML line break
     * before it is displayed.
     */
    private String message;

    public NoticeDialog(String title, String message) {
        super(ProviderHub.getInstance().getActivity(), new Builder()
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_notice_main_dialog"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.title = title;
        this.message = message;
    }

    @Override
    protected void bindContent() {
        setOnClick(Res.id("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        applyWidth();
    }

    @Override
    protected void bindExtras() {
        MaxHeightScrollView sv = (MaxHeightScrollView) findViewById(Res.id("m4399_ope_id_scroll_tip_text"));
        sv.setMaxHeight(Res.dimen("m4399_operate_notice_dialog_max_height"));

        AlignTextView tvTitle = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        // An empty or missing title leaves the title view showing whatever the layout defines.
        if (AlText.nonEmpty(title)) {
            tvTitle.setData(title, Res.color("m4399_ope_color_333333"), 4, 16);
        }

        if (AlText.nonEmpty(message)) {
            message = message.replace("\r\n", "<br/>");
            AlignTextView tvConent = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_message"));
            tvConent.setData(message, Res.color("m4399_ope_color_666666"), 3, 14);
            // Link taps inside the message come back to onFinished on this dialog.
            tvConent.setOnALabelClick(this);
        }
        final ImageView checkBox = (ImageView) findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));
        setOnClick(Res.id("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips only the view's selected state, so the choice lives on the ImageView and
                // has to be read back from checkBox.isSelected().
                checkBox.setSelected(!checkBox.isSelected());
            }
        });
        // Reports event 165 each time bindExtras runs.
        ClickEventReporter.reportEvent(165);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The tapped link arrives as result.data() and is routed with the provider's current
        // activity and this dialog.
        UrlRouter.handleUrl(ProviderHub.getInstance().getActivity(), this, result.data());
    }
}
