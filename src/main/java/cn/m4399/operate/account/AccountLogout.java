/*
 * Ends a user's session by sending a POST with the user's state to the oauth-out endpoint, telling
 * the session object held by ProviderHub that logout happened, and resetting the account facade.
 * logoutUser is the shared core and also clears the cached cloud extension. logout runs logoutUser
 * for the current user and then fires the global listener. logoutWithCallback does the server and
 * session steps itself, then reports init finished again with a fresh User, restarts the
 * anti-check and shows the intercept screen on the hub's activity.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

class AccountLogout {
    private static final String OAUTH_OUT_URL =
            "https://m.4399api.com/openapiv2/oauth-out.html";

    /**
     * Notify logout event to the server, and optionally log out the account facade.
     *
     * @param user Which user logout.
     */
    static void logoutUser(UserModel user, boolean notify) {
        // Only a valid user's logout reaches the server; the session callback, facade reset and
        // cache clearing below still run for an invalid one.
        if (user.isValid()) notifyLogoutServer(user);
        if (ProviderHub.getInstance().getSession() != null) {
            ProviderHub.getInstance().getSession().onLogout();
        }
        if (notify) AccountFacade.logout();

        // Clear the cached cloud extension.
        SdkPreference.set("key_cloud_ext", "");
    }

    /**
     * Logout the current logged in user, and notify the global listener.
     */
    static void logout() {
        logoutUser(ProviderHub.getInstance().getUserModel(), true);
        // Runs after logoutUser with notify set to true, so the listener fires once the facade has
        // already been logged out.
        OperateCenter.getInstance().getOnInitGlobalListener().onUserAccountLogout(false);
    }

    static void logoutWithCallback(boolean succeed) {
        UserModel user = ProviderHub.getInstance().getUserModel();
        if (user.isValid()) {
            if (ProviderHub.getInstance().getSession() != null) {
                ProviderHub.getInstance().getSession().onLogout();
            }
            // This path uses the hub's default params, while notifyLogoutServer requests params
            // for user.uid.
            Map<String, String> params = ProviderHub.getInstance().getParams();
            params.put("state", user.state);
            Request.post()
                    .api(OAUTH_OUT_URL)
                    .body(params)
                    .commit();
        }

        AccountFacade.logout();
        // Passes false and a new User, so SDK init is reported again without a logged-in account.
        SdkInitializer.finishInit(false, new User());
        ProviderHub.getInstance().getAntiCheck().restart();
        OperateCenter.OnInitGlobalListener onInitGlobalListener =
                OperateCenter.getInstance().getOnInitGlobalListener();
        if (onInitGlobalListener != null) {
            // The caller's succeed flag is passed through to the listener unchanged.
            onInitGlobalListener.onUserAccountLogout(succeed);
        }

        AccountIntercept.showIntercept(ProviderHub.getInstance().getActivity());
    }

    private static void notifyLogoutServer(UserModel user) {
        // Params are requested for the given user's uid rather than the hub's defaults.
        Map<String, String> params = ProviderHub.getInstance().getParams(user.uid);
        params.put("state", user.state);
        Request.post()
                .api(OAUTH_OUT_URL)
                .body(params)
                .commit();
    }
}
