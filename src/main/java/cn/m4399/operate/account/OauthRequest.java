/*
 * Makes the HTTP calls the login flow relies on: fetching OAuth data either for a user or for the
 * locally remembered usernames, and probing login page URLs with HEAD requests. requestOauthInfo
 * and requestOauthWithUsernames both POST to the same oauth endpoint, using ProviderHub params
 * plus fields of their own, and pass the parsed OauthModel to the caller's listener.
 * selectValidUrl chains two checkUrlReachable calls, trying the main URL before the backup. A
 * failed probe is reported as an event, and so is a failed username request, unless it was a
 * network error.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.EventReport;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

/**
 * Requests OAuth info and checks which login page URL is reachable.
 */
class OauthRequest {
    private static final String OAUTH_URL = "https://m.4399api.com/openapiv2/oauth.html";

    private final JULLogger logger = AccountFacade.LOGGER;

    void requestOauthInfo(final UserModel user,
                          final AlListener<OauthModel> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", user.state);
        // Sends the last stored login type as source, defaulting to "4399"; QuickLoginFlow stores
        // "quick" under this key after a successful quick login.
        String type = SdkPreference.get("key_login_type", "4399");
        params.put("source", type);

        // cloud_ext is added only when the preference is non-empty; AccountLogout.logoutUser
        // resets it, so after such a logout the field is left out.
        String cloudExt = SdkPreference.get("key_cloud_ext", "");
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }

        Request.post()
                .api(OAUTH_URL)
                .loggable(logger)
                .body(params)
                .execute(OauthModel.class, listener);
    }

    /**
     * Resolves to the first reachable URL: appCacheUrl if its check passes, otherwise cacheUrl,
     * otherwise a failure with code 23 and the URL error string. Each probe reports under its own
     * event name, so a failed main check followed by a good backup check leaves a single
     * validate_main event.
     */
    void selectValidUrl(final String appCacheUrl, final String cacheUrl,
                        final AlListener<String> listener) {
        checkUrlReachable("login.web.validate_main", appCacheUrl, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    listener.onFinished(new AlResult<>(AlResult.OK, appCacheUrl));
                } else {
                    checkUrlReachable("login.web.validate_backup", cacheUrl,
                            new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    if (result.success()) {
                                        listener.onFinished(
                                                new AlResult<>(AlResult.OK, cacheUrl));
                                    } else {
                                        listener.onFinished(new AlResult<String>(
                                                23,
                                                false, Res.string("m4399_ope_account_url_error")));
                                    }
                                }
                            });
                }
            }
        });
    }

    void requestOauthWithUsernames(final boolean anonymous,
                                   final AlListener<OauthModel> listener) {
        final ProviderHub provider = ProviderHub.getInstance();
        final Map<String, String> params = provider.getParams();
        // The remembered account names are always sent; the current user's state is added only in
        // anonymous mode.
        params.put("usernames", HistoryAccounts.getAccounts());
        if (anonymous) {
            params.put("state", provider.getUserModel().state);
        }
        params.put("top_bar", "1");
        Request.post()
                .api(OAUTH_URL)
                .body(params)
                .loggable(logger)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        // Only failures that are not network errors produce a
                        // login.web.request_url event with the sent params; successes and network
                        // errors go straight to the listener.
                        if (!(result.success() || result.isNetworkError())) {
                            new EventReport()
                                    .event("login.web.request_url")
                                    .code(result.code())
                                    .message(result.message())
                                    .params(params)
                                    .report();
                        }

                        // Any exception thrown by the caller's listener is swallowed here, so it
                        // does not propagate back into the request callback.
                        try {
                            listener.onFinished(result);
                        } catch (Throwable ignored) {
                        }
                    }
                });
    }

    void checkUrlReachable(final String eventName, final String url,
                           final AlListener<Void> listener) {
        // On KitKat and older no HEAD request is made and the URL counts as reachable, so
        // selectValidUrl then always returns appCacheUrl.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Request.head()
                    .api(url)
                    .loggable(logger)
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> result) {
                            if (result.success()) {
                                listener.onFinished(AlResult.OK);
                            } else {
                                new EventReport()
                                        .event(eventName)
                                        .url(url)
                                        .code(result.code())
                                        .message(result.message())
                                        .report();
                                // The caller only receives the generic BAD result; the real code
                                // and message go only into the event report.
                                listener.onFinished(AlResult.BAD);
                            }
                        }
                    });
        } else {
            listener.onFinished(AlResult.OK);
        }
    }
}
