/*
 * Shows an identity-binding web page in a corner-styled HTML fragment, but only after an OAuth
 * check, and reports the outcome to one listener supplied by the caller. checkAndShow stores the
 * launch settings in static fields and requests OAuth. It launches the fragment only when the
 * account is valid or needs verification. The new instance then reads those statics for theme,
 * orientation and navigation. The page reports a finished binding through the send bridge method,
 * which sets bound. onDestroy then either re-fetches the user and reports OK, or reports BAD when
 * nothing was bound. Every report clears the static callback, so the listener fires at most once
 * per launch.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.OauthRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Navigation type passed to launchHtmlFragment: 0 when a title was given and 1 when the title
     * is null. addToolsNavigation adds its bar only for 0.
     */
    private static int type;
    /**
     * Window theme chosen in checkAndShow. onViewCreated compares it with the translucent style to
     * decide whether to apply the orientation.
     */
    private static int theme;
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private static boolean showNav = true;
    /**
     * Static listener for the current launch, so a later launch overwrites it. It is set to null
     * right after each report so the other exit paths cannot call it a second time.
     */
    private static AlListener<Void> callback;
    /**
     * Set by send when the page reports a completed binding. onDestroy reads it to choose between
     * submitUser and a BAD report.
     */
    private boolean bound;

    public static void show(Activity activity, boolean fullScreen, int orientation,
            String title, String url, boolean showNav, final AlListener<Void> callback) {
        checkAndShow(activity, fullScreen, orientation, title, url, callback);
        // Stored only after checkAndShow has started the OAuth request. It is read only in
        // onViewCreated.
        BindIdCardFragment.showNav = showNav;
    }

    /**
     * Re-fetches the user after a binding and starts the anti-check on it. The caller gets OK as
     * soon as the fetch succeeds, so the check result never changes what the caller is told.
     */
    private void submitUser() {
        ProviderHub.getInstance().fetchUserAsync(new AlListener<UserModel>() {
            @Override public void onFinished(AlResult<UserModel> user) {
                if (user.success()) {
                    // This check result only drives a toast, clearing the session and a refresh.
                    // It does not affect the caller's report.
                    ProviderHub.getInstance().getAntiCheck()
                            .check(user.data(), false, true, new AlListener<PopupConfig>() {
                                @Override public void onFinished(
                                        AlResult<PopupConfig> loginResult) {
                                    // A failed login result shows its message and stops, which
                                    // skips the refresh below.
                                    if (OauthResults.isLoginFailed(loginResult)) {
                                        ActivityExt.toast(loginResult.message());
                                        return;
                                    }

                                    if (OauthResults.isLoginSuccess(loginResult)) {
                                        OauthResults.clearSession();
                                    }
                                    ProviderHub.getInstance().getAntiCheck().refresh();
                                }
                            });

                    // A failed user fetch reports BAD to the caller instead.
                    if (callback != null) {
                        callback.onFinished(AlResult.OK);
                        callback = null;
                    }
                } else {
                    ActivityExt.toast(user.message());
                    if (callback != null) {
                        callback.onFinished(AlResult.BAD);
                        callback = null;
                    }
                }
            }
        });
    }

    private void addToolsNavigation() {
        // Only titled launches (type 0) get the single-text tools bar. Its button closes the page
        // through closeSelf.
        if (BindIdCardFragment.type == 0) {
            new Navigation(findView(Res.id("m4399_ope_id_ll_container")))

                    .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"),

                            // Set back(close) button listener
                            new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    closeSelf();
                                }
                            });
        }
    }

    /**
     * Sends the user-center close broadcast only while the fragment is attached to an activity.
     * The dialog is closed in either case.
     */
    @Override protected void closeSelf() {
        if (getActivity() != null) {
            UserCenterDialogs.sendCloseBroadcast(getActivity());
        }
        closeDialog();
    }

    @Override public void onDestroy() {
        // Destruction is the single point where an open page reports. A bound page goes through
        // submitUser, and an unbound one sends BAD at once. Both happen before super.onDestroy.
        if (bound) {
            submitUser();
        } else if (callback != null) {
            callback.onFinished(AlResult.BAD);
            callback = null;
        }
        super.onDestroy();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Exposes this object's @JavascriptInterface method send to page scripts as
        // window.AppBridge.
        webView.addJsInterface(this, "AppBridge");
        // Orientation is not applied to the translucent theme on Android O
        if (theme != Res.style("m4399.Operate.Theme.Activity.Translucent")
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setOrientation(orientation);
        }

        super.onViewCreated(view, savedInstanceState);

        // showNav is static and starts as true, so a value set by an earlier show call carries
        // over to later launches.
        if (showNav) {
            addToolsNavigation();
        }
    }

    /**
     * Expects JSON such as {"name": "...", "params": {"ok": "1"}}. Any of the three named events
     * only marks bound and leaves the page open. Otherwise params.ok equal to "1" marks bound and
     * finishes the activity. Malformed JSON is printed and ignored. The platform calls this on a
     * background thread, not the UI thread.
     */
    @JavascriptInterface public void send(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            JSONObject p = obj.optJSONObject("params");
            String name = obj.optString("name", "");
            if ("sec:abroad/realname/success".equals(name) ||
                    "sec:guardian/updated".equals(name) ||
                    "sec:realname/updated".equals(name)) {
                bound = true;
            } else if (p != null && "1".equals(p.optString("ok"))) {
                bound = true;
                finishActivity2();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void checkAndShow(final Activity activity, boolean fullScreen, int orientation,
            final String title, final String url, final AlListener<Void> callback) {
        // These statics must be set before the fragment is created, because the instance reads
        // them in onViewCreated and addToolsNavigation.
        BaseCornerFragment.fullScreen = fullScreen;
        BindIdCardFragment.callback = callback;
        BindIdCardFragment.orientation = orientation;

        if (fullScreen) {
            theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        } else {
            theme = Res.style("m4399.Operate.Theme.Activity.Translucent");
        }
        // For example, title null gives type 1, so the page opens without the tools bar even when
        // showNav is true.
        BindIdCardFragment.type = title == null ? 1 : 0;

        final ProgressDialog dialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));

        OauthRequest.requestOauth(new AlListener<OauthModel>() {
            @Override public void onFinished(AlResult<OauthModel> result) {
                // The loading dialog is dismissed first, whatever the outcome.
                dialog.dismiss();
                if (result.success()) {
                    OauthModel oauthModel = result.data();
                    // Launches when the model is valid or needs verification. A successful request
                    // that returns a null or unusable model goes to login-error handling, and the
                    // caller is not notified on that path.
                    if (oauthModel != null && oauthModel.userValid() || (
                            oauthModel != null && oauthModel.needVerify())) {
                        launchHtmlFragment(activity, BindIdCardFragment.class,
                                BindIdCardFragment.type,
                                BindIdCardFragment.theme, title, url);
                    } else {
                        AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(), result.code(),
                                result.message());
                    }
                } else {
                    // A failed request is passed to the caller as a new AlResult built from the
                    // OAuth result, and then the listener is cleared.
                    BindIdCardFragment.callback.onFinished(new AlResult<>(result));
                    BindIdCardFragment.callback = null;
                }
            }
        });
    }
}
