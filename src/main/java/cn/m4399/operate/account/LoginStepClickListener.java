package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * An extra button of the one-key auth page: it leaves that page for the web login, at the
 * button's url or, when it has none, at the urls the oauth request gave.
 */
class LoginStepClickListener implements View.OnClickListener {
    private final LoginStep step;
    private final String actionUrl;

    LoginStepClickListener(LoginStep step, String actionUrl) {
        this.step = step;
        this.actionUrl = actionUrl;
    }

    @Override
    public void onClick(View v) {
        Context page = v.getContext();
        // When clicked from a page other than the auth activity, that page is closed first so it
        // does not stay behind the web login.
        if (page instanceof Activity && page != step.activity) {
            ((Activity) page).finish();
        }
        // The button's url wins over the model's main url, and the backup url is always passed.
        step.owner.startWebFallback(step.activity, step.dialog,
                TextUtils.isEmpty(actionUrl) ? step.model.webMainUrl : actionUrl,
                step.model.webBackupUrl, step.oauthRequest);
    }
}
