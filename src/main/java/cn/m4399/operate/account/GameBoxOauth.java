/*
 * Runs login through an external box app in two steps: startGameBox sends it an intent carrying
 * the game's config identifiers and the current user, and onGameBoxResult reads the returned
 * refresh token and exchanges it through ProviderHub.oauthLogin. If a successful exchange needs
 * extra verification, a verify dialog is shown and the oauth info is requested again with the
 * captcha. That reply goes back through handleOauthResult until no verification is needed. Every
 * path that ends the login hands its result to LoginManager.onLoginResult and finishes the hosting
 * activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.EventReport;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TextBuilder;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Oauth through the GameBox and handle the oauth result.
 */
class GameBoxOauth {
    /**
     * onGameBoxResult ignores results that arrive with any other request code.
     */
    private static final int REQUEST_GAME_BOX_OAUTH = 520;
    /**
     * Argument key under which LoginManager passes the intent action to GameBoxFragment: an oauth
     * action for login, a switch-user action for switching.
     */
    static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";

    /**
     * This is step one of refreshing oauth, firstly, launch the gamebox.
     *
     * @param fragment  Registered fragment
     * @param strAction The intent action to launch
     */
    void startGameBox(final Fragment fragment, String strAction) {
        // The action selects what the box app is asked to do, and setPackage limits delivery to
        // that one app.
        final Intent intent = new Intent(strAction);
        intent.setPackage("com.m4399.gamecenter");

        // The extras are read from the config and user model that ProviderHub holds when the
        // launch happens.
        final ProviderHub hub = ProviderHub.getInstance();
        intent.putExtra("client_id", hub.getConfigData().gameInfo.clientId);
        intent.putExtra("game_id", hub.getConfigData().boxInfo.gameId);
        intent.putExtra("device_id", hub.deviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", hub.getChannel());
        intent.putExtra("uid", hub.getUserModel().uid);
        intent.putExtra("intent_external_trace",
                new TextBuilder().append(Res.getString(Res.string("m4399_ope_game_box_from_login"))).build());

        // The intent is built and logged before the activity check. An invalid activity still
        // leaves a log line, but the call then ends without starting anything or delivering a
        // login result.
        final Activity activity = fragment.getActivity();
        AccountFacade.LOGGER.v("Use GameBox Intent, action=[{0}], extra=[{1}]", intent.getAction(), intent.getExtras());
        if (!AlChecker.isActivityValid(activity)) {
            AccountFacade.LOGGER.v("Use GameBox Intent, startGameBoxOauth activity invalid");
            return;
        }
        try {
            // Starting through the fragment delivers the result to that fragment's
            // onActivityResult. The transition override must follow startActivityForResult to
            // apply to this launch.
            fragment.startActivityForResult(intent, REQUEST_GAME_BOX_OAUTH);
            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
        } catch (Exception e) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            AccountFacade.LOGGER.e("Start game box error", e);
            new EventReport()
                    .event("operate.gamebox.launch_app")
                    .intent(intent)
                    .error(e)
                    .from(activity.getClass().getSimpleName())
                    .report();
            // The headless relay has nothing else to offer, so the login ends here; the web login
            // page stays open for another way in.
            if (fragment instanceof GameBoxFragment) {
                finishOauth(activity, new AlResult<OauthModel>(AlResult.FAILED, false,
                        Res.string("m4399_ope_game_box_start_error")));
            }
        }
    }

    /**
     * This is step two for refresh oauth, and retrieve oauth result from the GameBox.
     *
     * @param activity Activity to refresh oauth
     */
    void onGameBoxResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Every result is logged before filtering, including results for other request codes.
        AccountFacade.LOGGER.v("After GameBox Oauth: requestCode: {0}, resultCode: {1}, Intent: {2}",
                requestCode, resultCode, (data == null ? "empty intent" : String.valueOf(data.getExtras())));

        if (requestCode != REQUEST_GAME_BOX_OAUTH) {
            return;
        }

        // RESULT_OK without data is handled by the last branch, because the token extras are read
        // from data.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The returned udid is stored before the token exchange starts.
            ProviderHub.getInstance().setUserUdid(data.getStringExtra("udid"));
            handleOauthIntent(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel in the box app ends the login with code 18 and success false, and finishes
            // the activity.
            finishOauth(activity, new AlResult<OauthModel>(18,
                    false, Res.string("m4399_ope_account_login_user_cancelled")));
        } else {
            // Any other result code is only reported, with stage parse. No login result is
            // delivered and the activity is not finished here.
            new EventReport()
                    .event("login.auth.refresh_token")
                    .intent(data)
                    .code(resultCode)
                    .put("game_box_version", App.gameBoxVersionName())
                    .put("stage", "parse")
                    .report();
        }
    }

    /**
     * Before the token request, stores the returned account type as key_login_type, which
     * LoginManager.useQuickLogin reads, and stores cloud_ext, which defaults to an empty string
     * when absent.
     */
    private void handleOauthIntent(final Activity activity, Intent data) {
        String uid = "";
        if (data.hasExtra("uid")) {
            // The uid extra may arrive as a String or a long; if reading it as a String throws or
            // gives null, it is read as a long, and an absent long gives "0".
            try {
                uid = data.getStringExtra("uid");
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
            if (uid == null) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        String cloudExt = data.hasExtra("cloud_ext") ? data.getStringExtra("cloud_ext") : "";
        SdkPreference.set("key_login_type", data.getStringExtra("account_type"));
        SdkPreference.set("key_cloud_ext", cloudExt);

        // A missing refresh_token extra gives null from getStringExtra and is passed on as is.
        loginWithRefreshToken(activity, data.getStringExtra("refresh_token"), uid, cloudExt);
    }

    /**
     * Only a successful exchange moves on to the verify check. A failure is reported and ends the
     * login.
     */
    private void loginWithRefreshToken(final Activity activity, final String refreshToken, final String uid,
                                       final String cloudExt) {
        ProviderHub.getInstance().oauthLogin(refreshToken, uid, cloudExt, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refreshToken, uid);
                } else {
                    reportRefreshError(activity, result);
                }
            }
        });
    }

    /**
     * requestOauthInfo also calls this method, so the dialog appears again for as long as the
     * reply still needs verification. The loop ends when needVerify is false or a step fails.
     */
    private void handleOauthResult(final Activity activity, AlResult<OauthModel> result,
                                   final String refreshToken, final String uid) {
        final OauthModel om = result.data();
        if (!om.needVerify()) {
            finishOauth(activity, result);
            return;
        }

        // The same uid and refresh token are carried through the dialog into requestOauthInfo.
        new VerifyDialogLauncher().showVerifyDialog(activity, om.verifyModel, uid, new AlListener<RetValue>() {
            @Override
            public void onFinished(AlResult<RetValue> result) {
                if (result.success()) {
                    requestOauthInfo(activity, refreshToken, uid, result.data());
                } else {
                    // A failed or declined verification is wrapped into an OauthModel result
                    // carrying the dialog's outcome, and the login ends.
                    finishOauth(activity, new AlResult<OauthModel>(result));
                }
            }
        });
    }

    /**
     * Adds the captcha, serialised by RetValue.jsonfy, and the refresh token to the common params
     * for this uid, then posts them. The reply goes back through handleOauthResult.
     */
    private void requestOauthInfo(final Activity activity, final String refreshToken, final String uid,
                                  RetValue retValue) {
        final ChainedMap<String, String> extra = ProviderHub.getInstance().getParams(uid)
                .chain("captcha", retValue.jsonfy())
                .chain("refresh_token", refreshToken);

        Request.post()
                .api("https://api.example/openapiv2/oauth-getinfobyrefresh.html")
                .body(extra)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, uid);
                        } else {
                            reportRefreshError(activity, result);
                        }
                    }
                });
    }

    /**
     * The result is delivered to LoginManager before the activity is finished.
     */
    private void finishOauth(final Activity activity, AlResult<OauthModel> result) {
        LoginManager.getInstance().onLoginResult(result);
        activity.finish();
    }

    /**
     * Ends the login the same way as finishOauth, and also reports an event with stage refresh.
     * This separates token-exchange failures from the parse stage that onGameBoxResult reports.
     */
    private void reportRefreshError(Activity activity, AlResult<OauthModel> result) {
        new EventReport()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .put("game_box_version", App.gameBoxVersionName())
                .put("stage", "refresh")
                .report();

        LoginManager.getInstance().onLoginResult(result);
        activity.finish();
    }
}
