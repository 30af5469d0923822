/*
 * A dialog that shows the privacy terms as tappable links, built from the UI config, above an
 * agree button and a cancel button. Subclasses decide what agreeing and tapping a link do. Link
 * taps in the text pass from the span builder to the dialog's own onLinkClick, together with the
 * owner activity that the constructor sets.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.LinkText;
import cn.m4399.operate.PrivacySpanBuilder;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Asks to agree to the privacy terms before a one-key login whose privacy box is unchecked.
 */
public abstract class PrivacyPromptDialog extends AbsDialog {
    private final AuthUiConfig uiConfig;

    public PrivacyPromptDialog(Activity activity, AuthUiConfig uiConfig) {
        // bindExtras looks up its text view and both buttons by id in this layout, so whatever
        // layout the config gives must contain those ids.
        super(activity, new AbsDialog.Builder()
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(uiConfig.getPrivacyLayout()));
        this.uiConfig = uiConfig;
        // The span builder's getActivity returns this owner activity, so every link tap reaches
        // onLinkClick with the activity passed in here.
        setOwnerActivity(activity);
    }

    public abstract void onAgree();

    public abstract void onLinkClick(Activity activity, LinkText.PrivacyLink mark);

    @Override
    protected void bindContent() {
        // The layout holds all the content.
    }

    @Override
    protected void bindExtras() {
        TextView text = (TextView) findViewById(Res.id("ct_auth_privacy_text"));
        text.setText(new PrivacySpanBuilder() {
            @Override
            public Activity getActivity(View widget) {
                return getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity activity, LinkText.PrivacyLink mark) {
                PrivacyPromptDialog.this.onLinkClick(activity, mark);
            }
        }.build(uiConfig));
        // Without LinkMovementMethod the clickable spans in the text would not react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        setOnClick(Res.id("ct_account_dialog_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means onAgree runs with the prompt already gone.
                dismiss();
                onAgree();
            }
        });
        setOnClick(Res.id("ct_account_dialog_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the prompt; no callback runs, so the login is not continued.
                dismiss();
            }
        });
    }
}
