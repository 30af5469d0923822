/*
 * Dialog that requires an image captcha before an SMS code is sent. show() clears the input and
 * loads a captcha through SmsCaptchaPresenter, and confirm sends the typed code together with
 * phone and uid. The presenter answers through the Callback methods, which switch between captcha
 * image, status text and button or spinner. A sent SMS calls onPassed and closes; an SMS failure
 * loads a fresh captcha and clears the input; an invalid phone shows a toast and closes without
 * notifying the listener.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class SMSCaptchaDialog extends AbsDialog
        implements View.OnClickListener, SmsCaptchaPresenter.Callback {
    private static final String EMPTY_TEXT = "";
    private EditText inputEditor;
    private ImageView captchaImage;
    private TextView statusText;
    private Button confirmButton;
    private View confirmLoading;
    private SmsCaptchaPresenter presenter;
    private SmsDialogListener listener;
    private final String uid;
    /**
     * Set by setPhone before confirm is tapped, and passed as is to sendSmsCode.
     */
    private String phone;


    public SMSCaptchaDialog(final Activity activity,
                            final String uid) {
        super(activity, new Builder()
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(Res.layout("m4399_ope_verify_sms_dialog")));
        this.uid = uid;
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void requestCaptcha() {
        presenter.loadImageCaptcha(uid);
        showStatusLoading();
    }

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setEnabled(true);
        statusText.setText(Res.string("m4399_ope_verify_loading_fail_text"));
    }

    /**
     * Disabling the status text during loading keeps taps on it from starting another request;
     * showLoadFailed enables it again so a tap retries.
     */
    private void showStatusLoading() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setEnabled(false);
        statusText.setText(Res.getString(Res.string("m4399_ope_loading")));
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
    }

    @Override
    public void onImageLoaded(final Bitmap captcha) {
        showCaptchaImage();
        captchaImage.setImageBitmap(captcha);
    }

    @Override
    public void onPhoneInvalid(final String message) {
        ActivityExt.toast(message);
        showConfirmButton();
        dismiss();
    }

    /**
     * The message is not shown; the status text becomes a tappable retry prompt.
     */
    @Override
    public void onImageFailed(final String message) {
        showLoadFailed();
    }

    /**
     * The button comes back and the input is cleared; the presenter's message is shown as a toast
     * only when it is not empty.
     */
    @Override
    public void onSmsFailed(final String message) {
        showConfirmButton();
        //
        // All cases should reset captcha image. Take it simple.
        requestCaptcha();
        //
        inputEditor.setText(EMPTY_TEXT);
        if (!message.isEmpty()) {
            ActivityExt.toast(message);
        }
    }

    /**
     * The listener is told before dismiss, so it runs while the dialog is still showing.
     */
    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (listener != null) {
            listener.onPassed();
        }
        dismiss();
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    @Override
    protected void bindContent() {
        // Do nothing
    }

    @Override
    protected void bindExtras() {
        inputEditor = (EditText) findViewById(Res.id("m4399_ope_sms_verify_dialog_editor"));
        // Use the `DONE` button of soft keyboard
        inputEditor.setImeActionLabel(Res.getString(Res.string("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        captchaImage = (ImageView) findViewById(Res.id("m4399_ope_sms_verify_pic_view"));
        statusText = (TextView) findViewById(Res.id("m4399_ope_sms_verify_loading_view"));
        confirmButton = (Button) findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_loading"));
        // The presenter is created once the views exist, since its callbacks use them.
        presenter = new SmsCaptchaPresenter(this);

        // Both the captcha image and the status text are click targets that reload the captcha.
        setOnClick(Res.id("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        statusText.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == Res.id("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            // The spinner replaces the button until onSmsSent, onSmsFailed or onPhoneInvalid
            // restores it; the image callbacks do not.
            presenter.sendSmsCode(inputEditor.getText().toString(), phone, uid);
        } else if (id == Res.id("m4399_ope_sms_verify_dialog_cancel_btn")) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == Res.id("m4399_ope_sms_verify_pic_view")
                || id == Res.id("m4399_ope_sms_verify_loading_view")) {
            requestCaptcha();
        }
    }

    @Override
    public void show() {
        // Every show starts over with an empty input and a newly requested captcha.
        super.show();
        inputEditor.setText(EMPTY_TEXT);
        requestCaptcha();
    }

    public void setListener(SmsDialogListener listener) {
        this.listener = listener;
    }

    public interface SmsDialogListener {
        void onPassed();

        void onCancel();
    }
}
