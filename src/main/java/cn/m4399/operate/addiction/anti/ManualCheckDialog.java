/*
 * Builds a dialog for the manual identity-check state, sized by the configured orientation and
 * filled from a LoginPageConfig. On creation it looks up its views, binds the config text into
 * them, hides sections with nothing to show, attaches click handlers, applies the configured dim
 * amount and shows the floating button. Plain taps on the review, foreign and link views open
 * full-screen web pages, while taps on labels inside AlignTextViews go through onFinished to
 * UrlRouter. The close and account-switch listeners must be set before the dialog is created,
 * because they are attached only once in onCreate.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ForumPost;
import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class ManualCheckDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    /**
     * Supplies the texts, urls and visibility flags read by bindViews and onClick.
     */
    private final LoginPageConfig authInfo;
    /**
     * Attached to the account-switch row in onCreate; a value set after the dialog is created
     * never reaches the view.
     */
    private View.OnClickListener layoutClickListener;
    /**
     * Attached to the close icon in onCreate, so it follows the same timing rule as
     * layoutClickListener.
     */
    private View.OnClickListener closeClickListener;

    ManualCheckDialog(final Activity activity, LoginPageConfig authInfo) {
        // Width uses the portrait dimension when the config reports portrait, otherwise the
        // landscape one.
        super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_auth_manual_check_dialog"))
                .width(
                        Res.dimen(OperateCenter.getInstance().getConfig().isPortrait()
                                ? "m4399_ope_aga_guest_auth_w_port" :
                                "m4399_ope_aga_guest_auth_w_land")));

        setOwnerActivity(activity);
        this.authInfo = authInfo;
    }

    private void bindViews(
            ImageView close,
            LinearLayout layout,
            TextView tvAccount,
            AlignTextView title,
            AlignTextView msgErr,
            AlignTextView msgRules,
            TextView tvReviewHistory,
            AlignTextView msgForeign,
            AlignTextView msgLink,
            AlignTextView msgDestory) {
        // The close icon is shown only when the config gives a close url; with no url it is
        // removed from the layout.
        close.setVisibility(TextUtils.isEmpty(authInfo.closeButton.url) ? View.GONE : View.VISIBLE);

        LoginPageConfig.SwitchAccountButton layoutButton = authInfo.switchAccountButton;
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the
        // switch button is hidden.
        layout.setVisibility(layoutButton.show ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(layoutButton.text);

        title.setData(authInfo.title, Res.color("m4399_ope_color_333333"),
                3f, 15);
        ImageView ivWarn = (ImageView) findViewById(Res.id("m4399_ope_id_iv_warn_tip"));
        msgErr.setData(authInfo.errTips, Res.color("m4399_ope_color_ff5b45"),
                2f, 12);
        // The warning icon appears only when errTipsIcon equals 1; any other value removes it.
        ivWarn.setVisibility(authInfo.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row stays if either the icon or the error text is visible after setData, so
        // it is removed only when both are hidden.
        findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(ivWarn
                .getVisibility() == View.VISIBLE || msgErr.getVisibility() ==
                View.VISIBLE ? View.VISIBLE : View.GONE);

        msgRules.setData(authInfo.tips, Res.color("m4399_ope_color_bbbbbb"),
                2f, 13);

        msgForeign.setData(authInfo.authLink.name, Res.color("m4399_ope_color_primary"),
                2f, 13);

        msgLink.setData(authInfo.link.name, Res.color("m4399_ope_color_primary"),
                2f, 13);
        // The divider is kept only when both links are visible; for example with only the link
        // text shown, the divider goes but the row in the next statement stays.
        findViewById(Res.id("m4399_ope_id_view_line")).setVisibility(msgForeign
                .getVisibility() == View.VISIBLE && msgLink.getVisibility() ==
                View.VISIBLE ? View.VISIBLE : View.GONE);
        // The whole link row is removed only when neither link is visible.
        findViewById(Res.id("m4399_ope_id_ll_link"))
                .setVisibility(msgForeign.getVisibility() == View.VISIBLE || msgLink
                        .getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // An empty button name hides the review-history entry entirely.
        setTextOrHide(tvReviewHistory, authInfo.buttons.name);

        msgDestory.setData(authInfo.lawContent.content, Res.color("m4399_ope_color_bbbbbb"),
                2f, 11);
    }

    /**
     * Returns this so both setters can be chained before the dialog is shown.
     */
    ManualCheckDialog setLayoutClickListener(View.OnClickListener clickListener) {
        this.layoutClickListener = clickListener;
        return this;
    }

    ManualCheckDialog setCloseClickListener(View.OnClickListener clickListener) {
        this.closeClickListener = clickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Opens the review-history page in a full-screen ForeignFragment hosted by
        // OperateActivity.
        if (v.getId() == Res.id("m4399_ope_id_tv_review")) {
            ProviderHub h = ProviderHub.getInstance();
            UserModel u = h.getUserModel();
            // The button url is a format string filled in order with uid, access token and game key;
            // fewer placeholders leave the extra arguments unused.
            HtmlFullScreenFragment54.newCreator().clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(authInfo.buttons.url, u.uid, u.accessToken, h
                            .getConfigData().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == Res.id("m4399_ope_id_atv_foreign")) {
            // Same page flow as the review entry, but the auth link's url serves as the format
            // string.
            ProviderHub h = ProviderHub.getInstance();
            UserModel u = h.getUserModel();
            HtmlFullScreenFragment54.newCreator().clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(authInfo.authLink.url, u.uid, u.accessToken, h
                            .getConfigData().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == Res.id("m4399_ope_id_atv_link")) {
            ForumPost fp = this.authInfo.link;
            String url = fp.url;
            // Only urls containing the feedback path get the udid, uid and access token appended,
            // joined with '&' and no '?'; a null url skips this and is passed through unchanged.
            if (url != null && url.contains("feedback.example/feedback/")) {
                ProviderHub h = ProviderHub.getInstance();
                UserModel u = h.getUserModel();
                url = fp.url + "&udid=" + h.getPersistentUdid() + "&uid=" + u.uid
                        + "&accessToken=" + u.accessToken;
            }

            // Links open in UCFragment rather than ForeignFragment.
            HtmlFullScreenFragment54.newCreator().clazz(UCFragment.class)
                    .navigation(1).url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);

        ImageView close = (ImageView) findViewById(Res.id("m4399_ope_id_iv_close"));
        LinearLayout layout = (LinearLayout) findViewById(Res.id("m4399_ope_id_ll_account"));
        TextView tvAccount = (TextView) findViewById(Res.id("m4399_ope_id_tv_account"));
        AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView msgErr = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView msgRules = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_tip"));
        AlignTextView msgForeign = (AlignTextView) findViewById(Res.id
                ("m4399_ope_id_atv_foreign"));
        AlignTextView msgLink = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_link"));
        TextView tvReviewHistory = (TextView) findViewById(Res.id("m4399_ope_id_tv_review"));
        AlignTextView msgDestroy = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_destroy"));

        // Views are looked up once here and shared by bindViews and bindClickListeners, with
        // content bound before listeners are attached.
        bindViews(close, layout, tvAccount, title, msgErr, msgRules, tvReviewHistory,
                msgForeign, msgLink, msgDestroy);

        bindClickListeners(close, layout, title, msgErr, msgRules, tvReviewHistory, msgLink,
                msgForeign, msgDestroy);

        // dimAmount runs from 0 for no dimming to 1 for full black, so transparency is taken on
        // that scale.
        setDimAmount(authInfo.transparency);

        // Creating the dialog also shows the floating button with the anti source; onTouchEvent
        // then feeds touches to its controller.
        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ANTI);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Receives the data string of a label tapped inside any AlignTextView and hands it, with
        // this dialog, to UrlRouter.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reaching the dialog itself go to the floating button's controller first; the
        // return value still comes from the default handling.
        ProviderHub.getInstance().getFabController().onTouch(event);
        return super.onTouchEvent(event);
    }

    private void setTextOrHide(TextView view, String text) {
        // Null or empty text removes the view from the layout instead of leaving a blank line.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void setDimAmount(float transparency) {
        Window window = getWindow();
        // The attributes are changed and then written back, since setAttributes is what applies
        // the new dim amount to the window.
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = transparency;
        window.setAttributes(params);
    }

    private void bindClickListeners(ImageView close, LinearLayout layout, AlignTextView title,
            AlignTextView msgErr, AlignTextView msgRules, TextView tvReviewHistory,
            AlignTextView msgLink, AlignTextView msgForeign, AlignTextView msgDestroy) {
        // If a setter was never called, null is passed here as is.
        close.setOnClickListener(closeClickListener);
        layout.setOnClickListener(layoutClickListener);

        // The link and foreign views take both plain clicks, handled in onClick, and label clicks,
        // handled in onFinished.
        msgLink.setOnClickListener(this);
        tvReviewHistory.setOnClickListener(this);
        msgForeign.setOnClickListener(this);

        title.setOnALabelClick(this);
        msgErr.setOnALabelClick(this);
        msgRules.setOnALabelClick(this);
        msgLink.setOnALabelClick(this);
        msgForeign.setOnALabelClick(this);
        msgDestroy.setOnALabelClick(this);
    }
}
