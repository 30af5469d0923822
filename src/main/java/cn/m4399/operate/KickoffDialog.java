/*
 * Shows at most one kick-off dialog at a time over the hub's current activity, with a positive
 * button that counts down before logging the user out. showKickoff is guarded by a static flag
 * that the dismiss listener clears. bindExtras starts a CountdownTicker that rewrites the button
 * text every second. When it reaches zero, the ticker dismisses the dialog, broadcasts a close to
 * user-center dialogs and logs out, the same steps the button click takes. dismiss stops the
 * ticker, so no pending tick can log out again after the dialog has gone.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class KickoffDialog extends ConfirmDialog {
    /**
     * Static so the guard spans every instance; set inside the synchronized showKickoff and
     * cleared by the dismiss listener.
     */
    private static boolean showing;
    private CountdownTicker countdown;
    private final String account;
    private final int seconds;

    public KickoffDialog(final Activity activity, String msg, String account, int seconds) {
        super(activity, new AbsDialog.Builder().title(msg)
                .positiveButton(account, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserCenterDialogs.sendCloseBroadcast(activity);
                        AccountFacade.logoutWithCallback(false);
                        dialog.dismiss();
                    }
                }));
        this.account = account;
        this.seconds = seconds;
        setOwnerActivity(activity);
    }

    /**
     * Returns silently when the hub has no valid activity or another kick-off dialog is already
     * showing.
     */
    synchronized static void showKickoff(String msg, String account, int seconds) {
        final Activity activity = ProviderHub.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (showing) {
            return;
        }
        Dialog dialog = new KickoffDialog(activity, msg, account, seconds);
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });
        dialog.show();
        // Only reached after show(), so a returned-early call never marks a dialog as showing.
        showing = true;
    }

    @Override
    public void dismiss() {
        // Clears pending ticks first, so a dismissal by the button cannot be followed by the
        // ticker's own logout.
        countdown.stop();
        super.dismiss();
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();
        TextView confirmView = findViewById(Res.id("m4399_id_tv_positive"));
        countdown = new CountdownTicker(confirmView);
        countdown.start();
    }

    private class CountdownTicker {
        // The TextView with countdown of the confirming button.
        private final TextView countdownView;

        // The remaining time to show.
        private int remaining;

        CountdownTicker(TextView countdown) {
            this.countdownView = countdown;
            // Starts from the seconds passed to the dialog constructor.
            this.remaining = seconds;
        }

        void start() {
            int formatId = Res.string("m4399_ope_init_kickoff_fmt");
            // The label text is formatted from the account and the remaining seconds, replacing
            // the account-only label set by the builder.
            countdownView.setText(Res.getString(formatId, account, remaining));
            countdownView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With seconds = 3 the label shows 3, then 2 and 1 at one-second steps, and on
                    // the third tick remaining hits 0 and the logout runs. A start of 0 or less
                    // goes negative on the first tick, matches neither branch and stops without
                    // logging out.
                    --remaining;
                    if (remaining > 0) {
                        countdownView.setText(Res.getString(formatId, account, remaining));
                        countdownView.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        // Calls the dialog's overridden dismiss, which stops this ticker before
                        // the logout steps run.
                        dismiss();
                        Activity activity = ProviderHub.getInstance().getActivity();
                        UserCenterDialogs.sendCloseBroadcast(activity);
                        AccountFacade.logoutWithCallback(false);
                    }
                }
            }, 1000);
        }

        void stop() {
            Handler handler = countdownView.getHandler();
            if (handler != null) {
                // getHandler is null once the view is detached. A null token removes every
                // callback and message queued on that handler, including the pending tick.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
