/*
 * When the intercept switch in the config data is on, this asks the server for popup text and
 * shows a confirm dialog whose button starts an account login through AccountFacade. The dialog is
 * shown whether or not the request succeeds; on failure the title, button and content come from
 * resource strings. While it is open, the dialog observes LoginManager and closes itself when a
 * valid UserModel arrives, or on any UserModel when the forceDismiss config is set.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountIntercept {
    private static void launchAccountFlow(Activity activity) {
        // The listener ignores the login result, so the dialog reacts to a login only through its
        // LoginManager observer.
        AccountFacade.login(activity, 10, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> loginResult) {
                // Do nothing.
            }
        });
    }

    public static void showIntercept(final Activity activity) {
        // When the switch is off, no request is made and no dialog appears.
        if (ProviderHub.getInstance().getConfigData().interceptConfig.enabled) {
            requestIntercept(new AlListener<InterceptInfo>() {
                @Override
                public void onFinished(AlResult<InterceptInfo> result) {
                    // The dialog is built for both outcomes, and its constructor picks server or
                    // resource text from result.success().
                    new InterceptDialog(activity, result).show();
                }
            });
        }
    }

    private static void requestIntercept(AlListener<InterceptInfo> callback) {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        // The login state and a fixed popup key are added to the common provider params before the
        // post.
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("key", "sdk_login_popup");

        // The response is parsed into InterceptInfo, whose isSuccess and parse decide what the
        // callback receives.
        Request.post().api("https://m.4399api.com/openapiv2/label-index.html")
                .body(params)
                .execute(InterceptInfo.class, callback);
    }

    private static class InterceptInfo implements ResponseModel {
        String title;
        String content;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int topCode, JSONObject data) {
            // The response passes only when JSONLint accepts code 200 and a non-empty result
            // field.
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(data);
        }

        @Override
        public void parse(JSONObject data) {
            content = data.optString("content");
            title = data.optString("title");

            // Only the first entry of the buttons array is read. When the array or its first
            // object is missing, buttonName and buttonFunc stay null.
            JSONArray btns = data.optJSONArray("buttons");
            if (null != btns) {
                JSONObject btn = btns.optJSONObject(0);
                if (null != btn) {
                    buttonName = btn.optString("name");
                    buttonFunc = btn.optString("func");
                }
            }
        }
    }

    private static class InterceptDialog extends ConfirmDialog implements Observer {
        @Override
        public void dismiss() {
            // The observer is removed before the dialog closes, so a later LoginManager
            // notification cannot reach this dialog again.
            LoginManager.getInstance().deleteObserver(this);
            try {
                // Any Throwable from closing the window is swallowed, so dismiss never throws to
                // the observer or a caller.
                super.dismiss();
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void update(Observable observable, Object o) {
            if (!(o instanceof UserModel)) {
                return;
            }
            // With forceDismiss on, even a UserModel whose isValid() is false closes the dialog.
            if (((UserModel) o).isValid() || ProviderHub.getInstance().getConfigData().interceptConfig.forceDismiss) {
                dismiss();
            }
        }

        private InterceptDialog(final Activity activity, AlResult<InterceptInfo> result) {
            // Each of title, button label and content uses the server value on success and the
            // resource string otherwise. On success the label can still be null when the response
            // had no buttons.
            super(activity, new AbsDialog.Builder()
                    .title(result.success() ? result.data().title : Res.getString(Res.string("m4399_ope_account_intercept_dialog_title")))
                    .positiveButton(result.success() ? result.data().buttonName : Res.getString(Res.string("m4399_ope_account_intercept_dialog_action")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a network the login is not started; the user only gets a
                            // toast.
                            if (AlChecker.isNetworkValid()) {
                                launchAccountFlow(activity);
                            } else {
                                ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                            }
                        }
                    }), result.success() ? result.data().content : Res.getString(Res.string("m4399_ope_account_intercept_dialog_content")));

            // Registration happens after the dialog is built and is undone in dismiss.
            LoginManager.getInstance().addObserver(this);
        }
    }
}
