/*
 * Shows the result of a face verification as a dialog built from a FaceVerifyInfo: a status icon,
 * title and narrative text, optional change-account, close and doubt-link controls, and two
 * buttons. The constructor fixes the layout, width and buttons, while the optional click listeners
 * are stored by the chained setters and only read in bindExtras, so they take effect only if set
 * before that runs. Links tapped inside either AlignTextView come back through onFinished and are
 * handed to UrlRouter together with the owner activity and this dialog.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVBaseDialog extends ActionDialog implements AlListener<String> {
    private final FaceVerifyInfo info;
    private View.OnClickListener closeListener;
    private View.OnClickListener doubtListener;
    private View.OnClickListener accountListener;

    public FVBaseDialog(Activity activity,
                        final FaceVerifyInfo info,
                        final DialogInterface.OnClickListener negativeListener,
                        final DialogInterface.OnClickListener positiveListener) {
        // Width depends on whether the floating controller is in portrait; the primary button's
        // text goes on the negative button and the secondary's on the positive one.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_face_verify_status"))
                .width(ProviderHub.getInstance().getFabController().isPortrait()
                        ? Res.dimen("m4399_ope_dialog_width_304") : Res.dimen("m4399_ope_dialog_width_404"))
                .negativeButton(info.primaryButton.text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each wrapper forwards the click only while the user model is valid;
                        // otherwise it shows the invalid-user toast and dismisses the dialog
                        // without calling the caller's listener.
                        if (ProviderHub.getInstance().getUserModel().isValid()) {
                            negativeListener.onClick(dialog, which);
                        } else {
                            ActivityExt.toast(Res.string("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                })
                .positiveButton(info.secondaryButton.text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ProviderHub.getInstance().getUserModel().isValid()) {
                            positiveListener.onClick(dialog, which);
                        } else {
                            ActivityExt.toast(Res.string("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                }));
        this.info = info;
        // The owner activity is what onFinished passes to UrlRouter.
        setOwnerActivity(activity);
    }

    public FVBaseDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FVBaseDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FVBaseDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    protected void bindExtras() {
        View accountView = findViewById(Res.id("m4399_ope_id_fv_ll_account"));
        TextView accountText = (TextView) findViewById(Res.id("m4399_ope_id_fv_tv_account"));
        View closeButton = findViewById(Res.id("m4399_ope_id_fv_iv_close"));
        View closePlaceholder = findViewById(Res.id("m4399_ope_id_fv_view_placeholder"));
        ImageView status = (ImageView) findViewById(Res.id("m4399_ope_id_fv_iv_status"));
        // Only the success, fail and maintain types set an icon here; limit, or the default 4 from
        // FaceVerifyInfo, sets no image.
        if (info.statusType == FVStatusProvider.Key.success.type()) {
            status.setImageResource(Res.drawable("m4399_ope_face_verify_success"));
        } else if (info.statusType == FVStatusProvider.Key.fail.type()) {
            status.setImageResource(Res.drawable("m4399_ope_face_verify_failure"));
        } else if (info.statusType == FVStatusProvider.Key.maintain.type()) {
            status.setImageResource(Res.drawable("m4399_ope_face_verify_maintenance"));
        }
        AlignTextView alignTextView = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_status"));
        AlignTextView alignNarrativeView = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_narrative"));
        TextView doubtText = (TextView) findViewById(Res.id("m4399_ope_id_fv_tv_doubt"));

        // An empty change-account text hides the whole account row; its listener is attached
        // either way.
        accountView.setVisibility(TextUtils.isEmpty(info.changeAccountButton.text) ? View.GONE : View.VISIBLE);
        accountText.setText(info.changeAccountButton.text);
        accountView.setOnClickListener(accountListener);
        // With no close action the button is hidden, but kept INVISIBLE while the account row
        // shows, so it still takes space; the placeholder appears only when the close button is
        // GONE. Empty action with account text gives row VISIBLE, close INVISIBLE, placeholder
        // GONE; empty action with empty text gives close GONE, placeholder VISIBLE.
        if (TextUtils.isEmpty(info.closeButton.action)) {
            closeButton.setVisibility(accountView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        closePlaceholder.setVisibility(closeButton.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(closeListener);
        alignTextView.setData(info.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        alignNarrativeView.setData(info.content, Res.color("m4399_ope_color_333333"), 4.f, 14);
        // The doubt text is shown only when the link has a URL, and only then does it get
        // doubtListener.
        if (TextUtils.isEmpty(info.link.url)) {
            doubtText.setVisibility(View.GONE);
        } else {
            doubtText.setVisibility(View.VISIBLE);
            // The doubt text shows the link's name rendered as HTML.
            doubtText.setText(Html.fromHtml(info.link.name));
            doubtText.setOnClickListener(doubtListener);
        }
        // Both text views report tapped labels to onFinished.
        alignTextView.setOnALabelClick(this);
        alignNarrativeView.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change hides this placeholder and shows it again 500 ms later.
        final View placeholder = findViewById(Res.id("m4399_ope_id_fv_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
