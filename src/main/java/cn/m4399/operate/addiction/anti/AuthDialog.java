/*
 * Real-name verification dialog built from a PageConfig, with name and ID inputs, an optional
 * account switcher, an error tip, foreign-user and help links, and a commit button that submits to
 * RealNameAuth. Callers set the close, account and finish listeners and then call show(). onCreate
 * reads those fields once, so values set later change neither the wiring nor which switch button
 * appears. onCreate finds the views, bindViews fills them from config, and bindListeners attaches
 * click and text handlers. Commit, foreign and link clicks arrive in onClick, while links inside
 * the text views arrive in onFinished and go to UrlRouter.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ForumPost;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;

class AuthDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    private final PageConfig config;

    private EditText nameInput;
    private EditText identityInput;
    private TextView commitButton;
    private ImageView warnIcon;
    private AlignTextView warnTip;
    private AlListener<Void> finishListener;
    /**
     * Taken from finishListener in onCreate; it both gates the call to finishListener after
     * success and picks paySwitchAccountButton over switchAccountButton.
     */
    private boolean hasFinishListener;
    /**
     * Both click listeners are attached once in bindListeners, so they must be set before show().
     */
    private View.OnClickListener accountClickListener;
    private View.OnClickListener closeClickListener;

    AuthDialog(Activity activity, PageConfig config) {
        super(
                activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_auth_dialog"))
                        .width(Res.dimen(OperateCenter.getInstance().getConfig().isPortrait() ?
                                "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);
        // Must be computed before bindViews, which uses it to choose the switch button.
        hasFinishListener = null != this.finishListener;

        final ImageView close = (ImageView) findViewById(Res.id("m4399_ope_id_iv_close"));
        final LinearLayout accountSwitcher =
                (LinearLayout) findViewById(Res.id("m4399_ope_id_ll_account"));
        final TextView switchBtn = (TextView) findViewById(Res.id("m4399_ope_id_tv_account"));
        final AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        warnTip = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_warn_tip"));
        final TextView realName = (TextView) findViewById(Res.id("m4399_ope_id_tv_name"));
        final TextView indentify = (TextView) findViewById(Res.id("m4399_ope_id_tv_identify"));
        final AlignTextView tip = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_tip"));
        final AlignTextView foreign = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_foreign"));
        final AlignTextView link = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_link"));
        commitButton = (TextView) findViewById(Res.id("m4399_ope_id_tv_commit"));
        nameInput = (EditText) findViewById(Res.id("m4399_ope_id_edt_name"));
        identityInput = (EditText) findViewById(Res.id("m4399_ope_id_edt_identify"));
        final AlignTextView footer = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_destroy"));

        // bindViews also assigns warnIcon, which the commit failure path reads later.
        bindViews(close, accountSwitcher, switchBtn, title, warnTip,
                realName, indentify, tip, foreign, link, footer);

        bindListeners(close, accountSwitcher, title, warnTip,
                tip, link, foreign, footer);

        // Dims the content behind the dialog by config.transparency.
        applyDimAmount(config.transparency);
        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ANTI);
    }

    @Override
    public void onClick(View v) {
        // Process commit.
        if (v.getId() == Res.id("m4399_ope_id_tv_commit")) {
            // Sends the raw input text; the watcher in bindListeners enables commit only while
            // both fields are non-empty.
            RealNameAuth.verifyRealName(
                    getOwnerActivity(),
                    nameInput.getText().toString(), identityInput.getText().toString(),
                    this, null,
                    new AlListener<RealNameAuth.IdCardInfo>() {
                        @Override
                        public void onFinished(AlResult<RealNameAuth.IdCardInfo> result) {
                            if (result.success()) {
                                // Uses the value captured in onCreate, so a finish listener set
                                // after show() is not called. The success message is toasted
                                // either way, and this dialog does not close itself here.
                                if (hasFinishListener) {
                                    finishListener.onFinished(AlResult.OK);
                                }
                                ActivityExt.toast(result.message());
                            } else {
                                // show error tip.
                                if (!TextUtils.isEmpty(result.message())) {
                                    // An empty failure message leaves the current tip as it was;
                                    // otherwise the message replaces it in red and the warn row's
                                    // visibility is worked out again as in bindViews.
                                    warnTip.setDataAndInvalidate(
                                            result.message(),
                                            Res.color("m4399_ope_color_ff5b45"),
                                            2.0F,
                                            12);
                                    findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(
                                            warnIcon.getVisibility() == View.VISIBLE
                                                    || warnTip.getVisibility() == View.VISIBLE
                                                    ? View.VISIBLE : View.GONE
                                    );
                                }
                            }
                        }
                    }
            );
            return;
        }

        // Process foreign user tips.
        if (v.getId() == Res.id("m4399_ope_id_atv_foreign")) {
            final ProviderHub hub = ProviderHub.getInstance();
            final UserModel account = hub.getUserModel();
            // config.authLink.url is used as a format string filled with uid, access token and
            // game key in that order, then opened full screen in ForeignFragment.
            HtmlFullScreenFragment54.newCreator()
                    .clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(config.authLink.url, account.uid, account.accessToken,
                            hub.getConfigData().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
            return;
        }

        // Process the link.
        if (v.getId() == Res.id("m4399_ope_id_atv_link")) {
            // Only feedback links need these parameters.
            ForumPost link = config.link;
            // Parameters are joined with '&', so a matching link is taken to already carry a
            // query; any other url, or null, is used unchanged.
            String url =
                    link.url != null && link.url.contains("my.feedback.example/feedback/")
                            ? link.url +
                            "&udid=" + ProviderHub.getInstance().getPersistentUdid() +
                            "&uid=" + ProviderHub.getInstance().getUserModel().uid +
                            "&accessToken=" + ProviderHub.getInstance().getUserModel().accessToken
                            : link.url;
            HtmlFullScreenFragment54.newCreator()
                    .clazz(UCFragment.class)
                    .navigation(1)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    public void onFinished(AlResult<String> answer) {
        UrlRouter.handleUrl(getOwnerActivity(), this, answer.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ProviderHub.getInstance().getFabController().onTouch(event);
        return super.onTouchEvent(event);
    }

    private void bindViews(ImageView close, LinearLayout accountSwitcher, TextView switchBtn,
                           AlignTextView title, AlignTextView warnTip, TextView realName,
                           TextView indentity, AlignTextView tip, AlignTextView foreign,
                           AlignTextView link, AlignTextView footer) {
        // The close button shows only when config.closeButton has a non-empty url.
        close.setVisibility(TextUtils.isEmpty(config.closeButton.url)
                ? View.GONE : View.VISIBLE);

        PageConfig.SwitchAccountButton button = hasFinishListener
                ? config.paySwitchAccountButton : config.switchAccountButton;
        // INVISIBLE rather than GONE keeps the switcher's space in the layout when it is hidden.
        accountSwitcher.setVisibility(button.shown ? View.VISIBLE : View.INVISIBLE);
        switchBtn.setText(button.text);

        title.setData(
                config.title,
                Res.color("m4399_ope_color_333333"),
                3.0F,
                15
        );

        warnIcon = (ImageView) findViewById(Res.id("m4399_ope_id_iv_warn_tip"));
        warnTip.setData(
                config.errTips,
                Res.color("m4399_ope_color_ff5b45"),
                2.0F,
                12
        );
        warnIcon.setVisibility(config.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warn row shows if either the icon or the tip is visible; e.g. errTipsIcon 0 with a
        // hidden tip hides the whole row.
        findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(
                warnIcon.getVisibility() == View.VISIBLE
                        || warnTip.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE
        );

        applyTextOrHide(realName, config.nameLabel);
        applyTextOrHide(indentity, config.idcardLabel);
        // Each input mirrors its label, so an empty label text hides both the label and its field.
        nameInput.setVisibility(realName.getVisibility());
        identityInput.setVisibility(indentity.getVisibility());

        nameInput.setHint(config.namePlaceholder);
        identityInput.setHint(config.idcardPlaceholder);

        tip.setData(
                config.tips,
                Res.color("m4399_ope_color_bbbbbb"),
                2.0F,
                13
        );

        foreign.setData(
                config.authLink.name,
                Res.color("m4399_ope_color_primary"),
                2.0F,
                13
        );
        link.setData(
                config.link.name,
                Res.color("m4399_ope_color_primary"),
                2.0F,
                13
        );
        // The divider appears only when both links are visible, and the link row when at least one
        // is.
        findViewById(Res.id("m4399_ope_id_view_line")).setVisibility(
                foreign.getVisibility() == View.VISIBLE && link.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        findViewById(Res.id("m4399_ope_id_ll_link")).setVisibility(
                foreign.getVisibility() == View.VISIBLE || link.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        // An empty button text hides the commit button entirely.
        applyTextOrHide(commitButton, config.buttons.text);

        footer.setData(
                config.lawContent.content,
                Res.color("m4399_ope_color_bbbbbb"),
                2.0F,
                11
        );
    }

    private void applyTextOrHide(TextView label, String data) {
        // Null or empty text hides the view with GONE; otherwise the view is made visible and
        // given the text.
        if (TextUtils.isEmpty(data)) {
            label.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setText(data);
        }
    }

    private void bindListeners(ImageView close, LinearLayout accountSwitcher,
                               AlignTextView title, AlignTextView warnTip, AlignTextView tip,
                               AlignTextView link, AlignTextView foreign, AlignTextView footer) {
        close.setOnClickListener(closeClickListener);
        accountSwitcher.setOnClickListener(accountClickListener);

        // One watcher serves both inputs; e.g. a filled name with an empty ID keeps commit
        // disabled.
        DefaultTextWatcher inputWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!(TextUtils.isEmpty(nameInput.getText())
                        || TextUtils.isEmpty(identityInput.getText())));
            }
        };
        nameInput.addTextChangedListener(inputWatcher);
        identityInput.addTextChangedListener(inputWatcher);
        // Link, commit and foreign clicks all land in onClick, which tells them apart by view id.
        link.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreign.setOnClickListener(this);

        // Anchors inside these text views are delivered to onFinished.
        title.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tip.setOnALabelClick(this);
        link.setOnALabelClick(this);
        foreign.setOnALabelClick(this);
        footer.setOnALabelClick(this);
    }

    private void applyDimAmount(float f) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Android treats dimAmount 0 as no dimming and 1 as fully dark.
        params.dimAmount = f;
        window.setAttributes(params);
    }

    /**
     * Returns this so calls can be chained; it only takes effect if called before show().
     */
    AuthDialog setCloseClickListener(View.OnClickListener listener) {
        closeClickListener = listener;
        return this;
    }

    AuthDialog setAccountClickListener(View.OnClickListener listener) {
        accountClickListener = listener;
        return this;
    }

    /**
     * Returns void, so it has to end a setter chain; the listener counts only if set before
     * show().
     */
    void setFinishListener(AlListener<Void> listener) {
        finishListener = listener;
    }
}
