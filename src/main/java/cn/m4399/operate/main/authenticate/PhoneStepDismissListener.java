package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

/**
 * Reports the phone step's result, as the page left it, when its dialog closes.
 */
class PhoneStepDismissListener implements DialogInterface.OnDismissListener {
    final PhoneStepDialog dialog;

    PhoneStepDismissListener(PhoneStepDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Reports the code and message as they stand at dismissal, cancel included, so the page
        // must set them before it closes.
        dialog.resultListener.onResult(dialog.resultCode, dialog.resultMessage);
    }
}
