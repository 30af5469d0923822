/*
 * Base dialog for the authentication flows. It fills its title, content, tips and buttons from an
 * AuthConfig, and runs up to two AuthStep strategies that are created lazily and then cached. The
 * outcome is reported at most once through resultListener by finishAuth, which then dismisses the
 * dialog. The dialog also closes itself in three other cases: the provider's user model changes
 * (code 56), a close broadcast arrives (code 55), or another instance for the same game is shown,
 * which dismisses this one without reporting a result. The constructor registers the observer and
 * the cancel receiver, show registers the repeat receiver, and dismiss removes all three.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends ActionDialog {
    /**
     * Every dialog of the same game shares this action string because it includes the game key. It
     * is computed once when the class loads, so the OperateCenter config must already be available
     * at that point.
     */
    private static final String repeatAction = "cm.m4399.operate.LogicDialog." + OperateCenter.getInstance().getConfig().getGameKey();

    AuthConfig config;
    OpeResultListener resultListener;
    /**
     * Each strategy is built on its first use, reused on later clicks, and cleared by finishAuth.
     */
    private AuthStep.AuthStrategy firstStep;
    private AuthStep.AuthStrategy secondStep;
    /**
     * Set by userObserver so that any later attempt to run a step returns without doing anything.
     */
    private boolean cancelled;

    public LogicDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
        // The back key can cancel the dialog only when the config has a skip button.
        super(activity, new AbsDialog.Builder()
                .title(config.title)
                .width(Res.dimen("m4399_dialog_width_304"))
                // back key
                .cancelable(config.hasSkipButton())
                .layout(Res.layout("m4399_ope_auth_logic_dialog")));

        // disabled by click outside, cancel it inside of this.
        setCanceledOnTouchOutside(false);

        this.config = config;
        this.resultListener = listener;

        // show, dismiss, the steps and the URL routing all use this owner activity.
        setOwnerActivity(activity);
        AuthManager.LOG.v("///=== user LogicDialog: {0}", getClass().getName());

        // Both registrations made here are undone in dismiss. From API 33 on, the receiver is
        // registered through the overload that takes a flags argument.
        ProviderHub.getInstance().addObserver(userObserver);
        // Android 13's limitation
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(cancelReceiver, UserCenterDialogs.createCloseFilter(), 2);
        } else {
            activity.registerReceiver(cancelReceiver, UserCenterDialogs.createCloseFilter());
        }
    }

    private final Observer userObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only notifications that carry a UserModel count. The flag is set before finishing so
            // that any step started later stops immediately.
            if (!(arg instanceof UserModel)) {
                return;
            }
            cancelled = true;
            finishWithResId(56, Res.string("m4399_ope_auth_logic_cancel_for_state"));
        }
    };

    /**
     * The close button is shown only when closeButton is configured. Its click goes through
     * onDenied so that subclasses can change which result it reports.
     */
    private void initCloseButton() {
        boolean hasClose = config.closeButton != null;
        ImageView close = (ImageView) findViewById(Res.id("m4399_ope_auth_logic_close_btn"));
        if (hasClose) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDenied();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    /**
     * setButtonText hides the skip button when skipButton is null. A click records the current
     * user state in AuthManager.skippedStates and then ends the dialog with code 53.
     */
    private void initSkipButton() {
        setButtonText(Res.id("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setOnClick(Res.id("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mark a flag for this state, the openapi is not supposed to request a login here.
                AuthManager.skippedStates.add(ProviderHub.getInstance().getUserModel().state);
                finishAuth(53, Res.getString(Res.string("m4399_ope_auth_logic_skip")));
            }
        });
    }

    /**
     * A missing view is ignored. A null button hides the view, and a non-null one shows it with
     * its name as the text.
     */
    void setButtonText(int resId, AuthConfig.ButtonInfo button) {
        TextView btn = (TextView) findViewById(resId);
        if (null != btn) {
            if (button != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setText(button.name);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tips are rendered as HTML. Null or empty tips hide the view.
     */
    private void initTipText() {
        TextView tips = (TextView) findViewById(Res.id("m4399_ope_auth_logic_tip_tv"));
        if (tips != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tips.setVisibility(View.VISIBLE);
                tips.setText(Html.fromHtml(config.tips));
            } else {
                tips.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any close broadcast ends the dialog with code 55. Exceptions are swallowed so that a failure
     * inside the receiver does not propagate.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(55, Res.string("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };

    private static IntentFilter createRepeatFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(repeatAction);
        return filter;
    }

    /**
     * This only dismisses the dialog and never calls finishAuth, so the older dialog's listener
     * gets no result.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AuthManager.LOG.v("Authentication dialog REPEAT, just dismiss this");
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    };

    protected void finishWithResId(int code, int resId) {
        finishAuth(code, Res.getString(resId));
    }

    /**
     * The observer and both receivers are removed before the dialog closes. Exceptions are
     * ignored, for example when repeatReceiver was never registered because show was not called.
     */
    @Override
    public void dismiss() {
        ProviderHub.getInstance().removeObserver(userObserver);
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }
        super.dismiss();
    }

    @Override
    protected void bindExtras() {
        // Labels clicked inside the content text are handed to UrlRouter together with the owner
        // activity.
        AlignTextView msgView = findViewById(Res.id("m4399_ope_auth_logic_msg_tv"));
        msgView.setData(config.content, Res.color("m4399_ope_color_de000000"), 3.0F, 14);
        msgView.setOnALabelClick(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
            }
        });

        // config.buttons is read with no null check, so every config must provide it. Subclasses
        // call this method first and then attach the main button's click handler.
        setText2(Res.id("m4399_ope_auth_logic_main_btn"), config.buttons.name);

        // virtual buttons
        initTipText();
        initCloseButton();
        initSkipButton();
    }

    /**
     * The default denial result is 52. AuditDialog overrides this method.
     */
    protected void onDenied() {
        finishWithResId(52, Res.string("m4399_ope_auth_logic_deny"));
    }

    /**
     * Ends the dialog with code 57 when a step's action is missing or no strategy can be created
     * for it.
     */
    protected final void showStepError() {
        finishWithResId(57, Res.string("m4399_ope_auth_logic_error_step"));
    }

    /**
     * The repeat broadcast is sent and the repeat receiver registered only after super.show. Any
     * failure is swallowed, which leaves the dialog shown but without repeat handling.
     */
    @Override
    public void show() {
        super.show();
        try {
            // Dismiss any earlier dialog still listening, then listen for later ones
            getOwnerActivity().sendBroadcast(new Intent(repeatAction));
            if (Build.VERSION.SDK_INT >= 33) {
                getOwnerActivity().registerReceiver(repeatReceiver, createRepeatFilter(), 2);
            } else {
                getOwnerActivity().registerReceiver(repeatReceiver, createRepeatFilter());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clearing resultListener makes any later call skip the report and only dismiss. Clearing the
     * steps means a reused dialog would build new strategies.
     */
    protected void finishAuth(int code, String message) {
        AuthManager.LOG.v("===== Authenticate finished with result: {0}, {1}", code, message);
        if (resultListener != null) {
            resultListener.onResult(code, message);
            firstStep = null;
            secondStep = null;
            resultListener = null;
        }

        dismiss();
    }

    /**
     * If the flag is set, the call returns silently. A null action, or AuthStep.create returning
     * null, ends the dialog with code 57. Once cached, the strategy is reused even if a later call
     * passes a different action, although that call's value and listener are still used.
     */
    void runFirstStep(AuthConfig.ActionLink action, OpeResultListener resultListener) {
        if (cancelled) {
            // already canceled by observer
            return;
        }

        if (action != null) {
            if (firstStep == null) {
                firstStep = AuthStep.create(action);
            }
            AuthManager.LOG.v("///=== Authenticate use firstStep: {0}", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.start(getOwnerActivity(), action.value, resultListener);
            } else {
                showStepError();
            }
        } else {
            showStepError();
        }
    }

    /**
     * Same as runFirstStep but backed by secondStep. It serves AndDialog's second link and
     * OrDialog's other button.
     */
    void runSecondStep(AuthConfig.ActionLink action, OpeResultListener resultListener) {
        if (cancelled) {
            // already canceled by observer
            return;
        }

        if (action != null) {
            if (secondStep == null) {
                secondStep = AuthStep.create(action);
            }
            AuthManager.LOG.v("///=== Authenticate use secondStep: {0}", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.start(getOwnerActivity(), action.value, resultListener);
            } else {
                showStepError();
            }
        } else {
            showStepError();
        }
    }
}
