/*
 * Base fragment for user-center HTML pages shown as a translucent overlay on top of the game. It
 * adds the account JavaScript bridge, makes the activity translucent and lets a tap on the
 * surrounding parent layout send the user-center close broadcast. It also registers an
 * application-level receiver for that broadcast which finishes its own activity, so every open
 * page closes together. The receiver lives from onViewCreated to onDestroy. In portrait, when not
 * full screen, the activity opens and closes with a slide-from-bottom animation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

public class BaseCornerFragment extends HtmlFullScreenFragment {
    /**
     * Whether the page is shown full screen
     */
    protected static boolean fullScreen;

    /**
     * Registered in onViewCreated and unregistered in onDestroy; held on the application context,
     * so it must be unregistered explicitly.
     */
    private BroadcastReceiver closeReceiver;

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors are printed and swallowed so that a broadcast arriving after the
                    // fragment is detached cannot crash the app.
                    finishActivity2();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        // Android 13 and later take an explicit exported flag on receiver registration; older
        // versions only have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterDialogs.createCloseFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterDialogs.createCloseFilter());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return Returns {@link Res#layout(String)} layout for {@code m4399_ope_uc_general_html}
     */
    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_uc_general_html");
    }

    /**
     * {@inheritDoc}
     *
     * @return Whether it's fullscreen
     */
    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Close action when clicking the parent layout.
     */
    protected void closeSelf() {
        // This only broadcasts; the fragment closes when its own receiver, registered in
        // onViewCreated, gets that broadcast.
        if (getActivity() != null) {
            UserCenterDialogs.sendCloseBroadcast(getActivity());
        }
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();

        // The same condition as in onCreate, so the exit animation matches the slide-in used on
        // entry.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition is set before super.onCreate; it applies only in portrait and when the
        // static fullScreen flag is false.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Nulled after unregistering so a second call does not try to unregister it again.
        if (closeReceiver != null) {
            if (getActivity() != null) {
                getActivity().getApplication().unregisterReceiver(closeReceiver);
                closeReceiver = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // use { @link cn.m4399.operate.account.AccountFacade#handleLoginError(Activity, int, String)}
        // in this interface
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");

        // The translucent window keeps the game visible around the HTML panel, and a tap on that
        // area reaches the parent layout's click listener.
        makeActivityTranslucent(getActivity());
        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }
        // The parent layout fills the page around the content, so a tap outside the content closes
        // the user center.
        RelativeLayout parent = (RelativeLayout) findView(Res.id("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        // Sizes and places the content inside the parent using the same fullScreen flag that
        // isFullScreen reports.
        UserCenterDialogs.setupLayout(getActivity(), parent, fullScreen);
    }

    /**
     * Output JavaScript interfaces of account action.
     */
    public static class AccountActionJsInterface {
        @JavascriptInterface
        public void kickOut(String msgJson) {
            try {
                // The page passes a JSON string; its "toast" field (empty if absent) is handed to
                // the login-error handler with the fixed code 606. Malformed JSON is caught and
                // only printed.
                final JSONObject msg = new JSONObject(msgJson);
                AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                        606, msg.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Launch {@link HtmlFragment} in the {@link cn.m4399.operate.component.OperateActivity}.
     *
     * @param host            Hosted Activity
     * @param classFragment   Class of fragment
     * @param navigationStyle Navigation style
     * @param requestCode     The request code
     * @param tag             Title of the page
     * @param portalApi       The url to load
     */
    protected static void launchHtmlFragment(Activity host,
                                             Class<? extends HtmlFragment> classFragment,
                                             int navigationStyle, int requestCode,
                                             String tag, String portalApi) {
        // The fragment class, title, navigation style and URL travel through the Creator into an
        // OperateActivity started for a result with requestCode.
        HtmlFragment.Creator().clazz(classFragment)
                .title(tag)
                .navigation(navigationStyle)
                .url(portalApi)
                .start(host, requestCode, OperateActivity.class);
    }
}
