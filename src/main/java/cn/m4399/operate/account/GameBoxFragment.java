/*
 * A fragment with no layout and no view that runs the GameBoxOauth flow: onCreate starts the
 * external OAuth activity with the action taken from the arguments, and onActivityResult passes
 * the reply back to the same helper. When the operate config is missing or the provider context is
 * not ready, it rebuilds AlContext from the application context, shows a broken-state toast,
 * reports a failed login with code 5 to LoginManager and finishes the host activity without
 * starting OAuth.
 */
package cn.m4399.operate.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class GameBoxFragment extends OperateFragment {
    /**
     * The same helper instance both starts the OAuth activity in onCreate and handles its reply in
     * onActivityResult.
     */
    private final GameBoxOauth helper = new GameBoxOauth();

    @Override
    protected int getLayoutId() {
        // Zero and the null view from onCreateView mean this fragment puts nothing on screen.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AccountFacade.LOGGER.v("GameBoxFragment onActivityResult at {0}", System.currentTimeMillis());
        // Every activity result goes to the helper, which is given the request code to match
        // against its own request.
        helper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountFacade.LOGGER.v("GameBoxFragment created at {0}", System.currentTimeMillis());
        OperateConfig configs = OperateCenter.getInstance().getConfig();

        try {
            // Either a missing config or an unready provider context sends the fragment down the
            // recovery path.
            if (null == configs || !getProvider().isContextReady()) {
                Context context = getContext();
                if (null != context) {
                    // AlContext options come from the application context. The game key is null
                    // when the config is missing, and notch support is on only when the config
                    // exists and asks for it.
                    AlContext.Options options = new AlContext.Options(context.getApplicationContext());
                    options.appId(configs == null ? null : configs.getGameKey()).sdkProgramName(ProviderHub.ROOT_PACKAGE)
                            .sdkDisplayName(Res.getString(Res.string("m4399_ope_init_prompt_sdk_name")))
                            .sdkVersion(ProviderHub.getVersion()).sdkBuildType("release").authority("operate")
                            .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .startInAnim(Res.anim("m4399_ope_support_slide_in_right"))
                            .startOutAnim(Res.anim("m4399_ope_support_slide_out_left"))
                            .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                            .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"))
                            .dialogAnim(Res.style("m4399.Anim.Slide"))
                            .compatNotchScreen(configs != null && configs.compatNotch())
                            .uploadCrash(true);
                    AlContext.init(options);
                    ActivityExt.toast(Res.string("m4399_error_broken_state"));

                    // Login listeners receive a failed result with code 5, so the pending login
                    // ends instead of waiting for OAuth.
                    LoginManager.getInstance().onLoginResult(
                            new AlResult<OauthModel>(5, false, Res.string("m4399_error_broken_state")));
                    finishActivity2();
                } else {
                    AccountFacade.LOGGER.v("GameBoxFragment onCreate getContext is null");
                }
                // Both branches return before the arguments are read, so OAuth is never started
                // without a ready context.
                return;
            }

            Bundle bundle = this.getArguments();
            if (bundle != null) {
                // If the arguments lack the action key, the helper gets the default OAuth action
                // string.
                helper.startGameBox(this, bundle.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                        "com.m4399.gamecenter.action.OAUTH"));
            } else {
                AccountFacade.LOGGER.v("GameBoxFragment onCreate getArguments is null");
            }
        } catch (Exception e) {
            // Any exception is only printed, and no login result is reported for it.
            e.printStackTrace();
        }
    }
}
