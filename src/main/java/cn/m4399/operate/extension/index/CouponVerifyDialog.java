/*
 * Modal dialog that asks the user to bind a phone before using a coupon, with a title, body text,
 * an optional close icon and an optional confirm button. Confirm opens a phone-binding dialog;
 * when that dialog ends with result code 1 or 2, the callback receives OK and this dialog closes.
 * While shown, the dialog observes ProviderHub, is dismissed by any user-model update, and stops
 * observing in dismiss.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends AbsDialog implements Observer {
    /**
     * Controls only the close icon; the back key can still cancel because the dialog is built as
     * cancelable.
     */
    private final boolean closable;
    private final String title;
    private final String content;
    private final String buttonText;
    private final String bindText;
    private final AlListener<Void> callback;
    /**
     * Starts at 0, so the first confirm click always passes the two-second check.
     */
    private long lastClickTime;

    public CouponVerifyDialog(Activity activity,
                              String title, String content, String buttonText,
                              String bindText, final boolean closable, final AlListener<Void> listener) {
        super(activity, new Builder()
                .layout(Res.layout("m4399_ope_coupon_verify_dialog"))
                .cancelable(true)
                .width(Res.dimen("m4399_ope_dialog_width_304")));

        // Taps outside do not close the dialog, but the back key still cancels it, which goes
        // through dismiss.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.bindText = bindText;

        this.closable = closable;
        this.callback = listener;
    }

    @Override
    protected void bindContent() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the observer here covers every path that closes the dialog, including a dismiss
        // triggered from update.
        ProviderHub.getInstance().removeObserver(this);
    }

    @Override
    protected void bindExtras() {
        View close = findViewById(Res.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is hidden.
        close.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlignTextView mTitle = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView mContent = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_content"));
        Button mConfirm = findViewById(Res.id("m4399_ope_id_btn_coupon_verify_confirm"));
        mTitle.setData(title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        mContent.setData(content, Res.color("m4399_ope_color_666666"), 2.0f, 14);
        // Without both the button label and the binding text, confirm has nothing to show or open,
        // so the button is hidden and only closing the dialog remains.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(bindText)) {
            mConfirm.setVisibility(View.GONE);
        } else {
            mConfirm.setText(buttonText);
            mConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: an accepted click at t=1000 ms makes a click at 2500 ms (1500 ms
                    // later) return here, while a click at 3100 ms opens the binding dialog again.
                    if (System.currentTimeMillis() - lastClickTime < 2000) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    final BindPhoneFullScreenDialog bindPhoneDialog =
                            new BindPhoneFullScreenDialog(getOwnerActivity(), bindText);
                    bindPhoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            int resultCode = bindPhoneDialog.resultCode;
                            // Any other result code leaves this dialog open and the callback is
                            // not called.
                            if (resultCode == 1 || resultCode == 2) {
                                callback.onFinished(AlResult.OK);
                                dismiss();
                            }
                        }
                    });
                    bindPhoneDialog.show();
                }
            });
        }

        // Registered when the content is bound and removed in dismiss.
        ProviderHub.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The isShowing check keeps an update that arrives after closing from dismissing a second
        // time.
        if (arg instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
