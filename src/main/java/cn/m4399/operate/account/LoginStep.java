/*
 * Carries the state of one quick-login attempt from LoginManager through QuickLoginFlow. As the
 * listener for the switch check, it either asks for a one-key token, handing itself to a
 * LoginStepListener, or falls back to the web login page. The fallback uses the same activity,
 * dialog, model and request. It also builds the click listeners for the actions on the one-key
 * page.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class LoginStep implements AlListener<Void> {
    final LoginManager owner;
    final QuickLoginFlow flow;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthRequest oauthRequest;

    LoginStep(LoginManager owner, QuickLoginFlow flow, Activity activity, Dialog dialog, OauthModel model,
              OauthRequest oauthRequest) {
        this.owner = owner;
        this.flow = flow;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.oauthRequest = oauthRequest;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            // titleRes is read from the owner at this moment, so it reflects the last login or
            // switch call.
            flow.requestOnekeyToken(new LoginStepListener(this), owner.titleRes);
        } else {
            owner.startWebFallback(activity, dialog, model.webMainUrl, model.webBackupUrl, oauthRequest);
        }
    }

    final View.OnClickListener createClickListener(String actionUrl) {
        return new LoginStepClickListener(this, actionUrl);
    }
}
