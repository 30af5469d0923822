/*
 * Builds the authentication dialog that matches an AuthConfig's action number. Action 1 to 4 each
 * map to a LogicDialog subclass, and any other value gets a confirm dialog that reports code 57.
 * Each subclass first lets LogicDialog.bindExtras set up the shared views, then attaches its own
 * click logic to the main button. The step results are handled the same way in most places: 50 or
 * 54 ends the dialog through finishAuth, 55 is ignored, and any other code shows its data as a
 * toast while the dialog stays open. AndDialog differs because it chains two steps, and
 * AuditDialog differs because it runs no step at all.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class AuthDialogs {

    /**
     * The action numbers are distinct, so only one branch can match. For example, action 3 yields
     * an AndDialog, while action 0 or 5 falls through to the missing-config dialog.
     */
    static AbsDialog createDialog(
            Activity activity, AuthConfig config, OpeResultListener listener) {
        if (config.action == 3) {
            return new AndDialog(activity, config, listener);
        } else if (config.action == 4) {
            return new OrDialog(activity, config, listener);
        } else if (config.action == 2) {
            return new UnaryDialog(activity, config, listener);
        } else if (config.action == 1) {
            return new AuditDialog(activity, config, listener);
        }

        return createMissingConfigDialog(activity, listener);
    }

    /**
     * The title and the reported message come from the same string resource. The listener is
     * called with no null check, so callers must pass a non-null one.
     */
    private static AbsDialog createMissingConfigDialog(Activity activity, final OpeResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity,
                new AbsDialog.Builder().title(Res.string("m4399_ope_auth_logic_miss_config")));

        // The result is reported from the dismiss listener rather than from a button, so every way
        // this dialog closes reports code 57.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(57,
                        Res.getString(Res.string("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * Runs a single step from buttons.firstLink when the main button is pressed.
     */
    private static class UnaryDialog extends LogicDialog {

        public UnaryDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();

            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.buttons.firstLink, new OpeResultListener() {
                                @Override
                                public void onResult(int code, String data) {
                                    AuthManager.LOG.v("///=== UnaryDialog AuthStep firstStep: {0}, {1}", code, data);

                                    // A 55 result is dropped without any feedback, and any code
                                    // other than 50, 54 or 55 leaves the dialog open so the user
                                    // can press the button again.
                                    if (54 == code
                                            || 50 == code) {
                                        finishAuth(code, data);
                                    } else if (code != 55) {
                                        ActivityExt.toast(data);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Gives the user two alternatives. The main button runs buttons.firstLink as the first step,
     * and the optional other button runs otherLink.firstLink as the second step. Both buttons
     * share one result handler.
     */
    private static class OrDialog extends LogicDialog {

        public OrDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        /**
         * setButtonText hides the other button when otherLink is null. When the other button is
         * shown, the main button's top margin becomes 4dp, but only if its layout params support
         * margins.
         */
        private void initOtherButton() {
            setButtonText(Res.id("m4399_ope_auth_logic_other_btn"), config.otherLink);
            if (config.otherLink != null) {
                TextView mainBtn = findViewById(Res.id("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams params = mainBtn.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) params;
                    layoutParams.topMargin = Res.dip2px(4.0F);
                    mainBtn.setLayoutParams(layoutParams);
                }
            }

            // The listener is attached even when otherLink is null, but in that case the button is
            // hidden and cannot be clicked. Going through runSecondStep keeps this button's cached
            // strategy apart from the main button's cached firstStep.
            setOnClick(Res.id("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runSecondStep(config.otherLink.firstLink, createResultListener());
                        }
                    });
        }

        /**
         * Each call returns a new listener, but every listener behaves the same. The 50 and 54
         * branches both end the dialog with the code they received.
         */
        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int code, String data) {
                    AuthManager.LOG.v("///=== OrDialog AuthStep: {0}, {1}", code, data);

                    if (50 == code) {
                        // verified
                        finishAuth(code, data);
                    } else if (54 == code) {
                        finishAuth(code, data);
                    } else if (code != 55) {
                        ActivityExt.toast(data);
                    }
                }
            };
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();

            // This runs after super.bindExtras, so the base views are already set up when the
            // other button and the main button's margin are adjusted.
            initOtherButton();
            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.buttons.firstLink, createResultListener());
                        }
                    });
        }
    }

    /**
     * Requires two steps in order. The second step, from buttons.secondLink, only starts after the
     * first step returns 50.
     */
    private static class AndDialog extends LogicDialog {

        public AndDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();

            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.buttons.firstLink,
                                    new OpeResultListener() {
                                        @Override
                                        public void onResult(int code1, String data1) {
                                            AuthManager.LOG.v("///=== AndDialog AuthStep useFirstStep: {0}, {1}", code1, data1);

                                            // If the first step returns 54, the second step is
                                            // skipped and the dialog ends with 54. If it returns
                                            // 55, nothing happens. Any other code shows a toast
                                            // and keeps the dialog open for another try.
                                            if (code1 == 50) {
                                                runSecondStep(config.buttons.secondLink, new OpeResultListener() {
                                                    @Override
                                                    public void onResult(int code, String data) {
                                                        AuthManager.LOG.v("///=== AndDialog AuthStep useSecondStep: {0}, {1}", code, data);

                                                        // The second step's result is handled like a single
                                                        // step's: 50 or 54 finishes, 55 is silent, and
                                                        // anything else shows a toast.
                                                        if (code == 50
                                                                || code == 54) {
                                                            finishAuth(code, data);
                                                        } else if (code != 55) {
                                                            ActivityExt.toast(data);
                                                        }
                                                    }
                                                });
                                            } else if (code1 == 54) {
                                                finishAuth(54, data1);
                                            } else if (code1 != 55) {
                                                ActivityExt.toast(data1);

                                            }
                                        }
                                    });
                        }
                    }
            );
        }
    }

    /**
     * Starts no step at all. Both the main button and the close button end the dialog with code 54
     * and the auditing message.
     */
    private static class AuditDialog extends LogicDialog {

        public AuditDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
            super(activity, config, listener);
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();

            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishWithResId(54, Res.string("m4399_ope_auth_logic_auditing"));
                        }
                    });
        }

        /**
         * The base close button calls onDenied, so this override makes closing report 54 instead
         * of the default 52.
         */
        @Override
        protected void onDenied() {
            finishWithResId(54, Res.string("m4399_ope_auth_logic_auditing"));
        }
    }
}
