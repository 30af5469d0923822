/*
 * Opens an identity-binding web page as an HTML fragment inside OperateActivity, styled as a vice
 * dialog, and reports to one static listener. open stores the listener and starts the activity.
 * onViewCreated makes the window translucent on Android O, checks the OAuth session and exposes
 * send to the page as AppBridge. It also registers a close receiver and sizes the layout according
 * to whether assist is enabled. send sets bound when the page reports a completed binding.
 * onDestroy then re-fetches the user, runs the anti-check and reports OK. If the page closes
 * without a binding, the listener is never called.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.OauthRequest;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Shared by the static open and the instance. Each open overwrites it, and it is cleared after
     * it reports OK.
     */
    private static AlListener<Void> callback;
    private boolean bound;
    /**
     * Close receiver registered in onViewCreated and kept so onDestroy can unregister it.
     */
    private BroadcastReceiver receiver;

    public static void open(Activity activity, String title, String url,
            AlListener<Void> callback) {
        NewBindIdCardFragment.callback = callback;
        // Starts OperateActivity hosting this fragment with the given title and URL, using the
        // vice-dialog style as its theme.
        Creator().clazz(NewBindIdCardFragment.class)
                .title(title)
                .navigation(0)
                .url(url)
                .start(activity, Res.style("m4399.Operate.ViceDialog.Theme"),
                        OperateActivity.class);
    }

    /**
     * Reports only on success. A failed fetch shows its message and leaves the callback set, so
     * the listener is not called.
     */
    private void submitUser() {
        ProviderHub.getInstance().fetchUserAsync(new AlListener<UserModel>() {
            @Override public void onFinished(AlResult<UserModel> user) {
                if (user.success()) {
                    // The anti-check result only drives a toast, clearing the session and a
                    // refresh. The caller's OK does not depend on it.
                    ProviderHub.getInstance().getAntiCheck()
                            .check(user.data(), false, true, new AlListener<PopupConfig>() {
                                @Override public void onFinished(
                                        AlResult<PopupConfig> loginResult) {
                                    // A failed login result stops here and skips the refresh.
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

                    if (callback != null) {
                        callback.onFinished(AlResult.OK);
                        callback = null;
                    }
                } else {
                    ActivityExt.toast(user.message());
                }
            }
        });
    }

    @Override protected int getLayoutId() {
        return Res.layout("m4399_ope_uc_new_bind_id_layout");
    }

    @Override protected void initViews() {
        super.initViews();

        // On each page start, lays the activity window out over the full screen, inset decor
        // included. The flag mask equals the values, so only these two flags change. Nothing
        // happens once the fragment is detached.
        super.bindPageStartListener(new AlListener<Void>() {
            @Override public void onFinished(AlResult<Void> res) {
                if (getActivity() == null) {
                    return;
                }

                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            }
        });
    }

    @Override public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // Both zero arguments remove the transition animation when the activity finishes.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override public void onDestroy() {
        // submitUser runs before the base teardown. The receiver is unregistered afterwards and
        // set to null so it is never unregistered twice.
        if (bound) {
            submitUser();
        }
        super.onDestroy();
        if (receiver != null) {
            DialogLayoutHelper.unregisterCloseReceiver(getActivity(), receiver);
            receiver = null;
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Removes the opening transition animation.
            getActivity().overridePendingTransition(0, 0);
        }

        // Runs before the session check and the base view setup. It does nothing on any version
        // other than Android O.
        makeWindowTranslucent(getActivity());

        OauthRequest.requestOauth(new AlListener<OauthModel>() {
            @Override public void onFinished(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                // Without a valid user the fragment closes. Codes 606 to 609 go to the login-error
                // handler, and other failures only show their message.
                if (oauthModel == null || !oauthModel.userValid()) {
                    NewBindIdCardFragment.this.closeDialog();
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                                result.code(),
                                result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        // Exposes send to page scripts as window.AppBridge before the base view setup runs.
        webView.addJsInterface(this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);

        // Registered with a null second argument and the tag "vice". The returned receiver is
        // stored for onDestroy.
        receiver = DialogLayoutHelper.registerCloseReceiver(getActivity(), null, "vice");

        // With assist disabled, both close icons are hidden and the rounded outlines of both
        // containers are turned off. Width and height on the window's attributes object are set to
        // MATCH_PARENT. Otherwise DialogLayoutHelper applies its own layout.
        if (!ProviderHub.getInstance().getConfigData().assist.enabled) {
            findView(Res.id("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(Res.id("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);
            CornerLinearLayout placeHolderContainer = (CornerLinearLayout) findView(
                    Res.id("m4399_ope_id_cl_placeholder_container"));
            placeHolderContainer.setOutlineDisabled(true);
            CornerLinearLayout dialogContainer = (CornerLinearLayout) findView(
                    Res.id("m4399_ope_id_cl_container"));
            dialogContainer.setOutlineDisabled(true);

            if (getActivity() != null) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            DialogLayoutHelper.setupLayout(getActivity());
        }

        // The loading spinner uses the c6c6c6 colour resource.
        ImageView progressBar = (ImageView) findView(Res.id("m4399_id_iv_cpb"));
        CircleProgressController.apply(progressBar,
                Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    /**
     * Expects JSON such as {"name": "...", "params": {"ok": "1"}}. The three named events only
     * mark bound and leave the page open. A params.ok of "1" marks bound and finishes the
     * activity. Malformed JSON is printed and ignored. The platform calls this on a background
     * thread.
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

    /**
     * Set full screen translucent when it starts transparent activity in android O.
     */
    @SuppressWarnings("JavaReflectionMemberAccess") private void makeWindowTranslucent(
            Activity activity) {

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) { // just for android O
            return;
        }

        // Clears the window and decor backgrounds, then uses reflection to read the activity's own
        // options through getActivityOptions. It passes them, with a null listener, to the hidden
        // Activity.convertToTranslucent. Any failure, including a missing method, is printed and
        // ignored, and the window is left as it is.
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object activityOptions = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The listener parameter type is found by scanning Activity's nested classes by simple
            // name. If several match, the last one wins. If none match, the type stays null for
            // the lookup below.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent =
                    Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz,
                            ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, activityOptions);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
