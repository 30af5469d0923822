package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user, keeps it across starts, and tells its observers each new user (an
 * empty, invalid one after a logout).
 */
class UserSession extends Observable {
    private static final String OAUTH_URL = "https://m.4399api.com/openapiv2/oauth.html";
    private static final String REFRESH_URL = "https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html";
    private static final String KEY_USER = "key_user_model";

    UserModel user;
    long lastUpdateTime;

    /**
     * Logs the user out locally: the kept user is dropped too.
     */
    void clear() {
        user = null;
        lastUpdateTime = 0;
        SdkPreference.rm(KEY_USER);
        publish(new UserModel());
    }

    /**
     * Logs in again the user kept from an earlier start. The listener gets an invalid user when
     * there is none, or when the server no longer accepts it.
     */
    void authorize(Activity activity, AlListener<UserModel> listener) {
        if (null == user) {
            user = load();
        }

        if (null == user || !user.isValid()) {
            listener.onFinished(new AlResult<>(AlResult.BAD, new UserModel()));
            return;
        }

        AccountFacade.loginByModel(activity, user, AccountFacade.CODE_BIND, listener);
    }

    void setUser(UserModel user) {
        this.user = user;
        SdkPreference.set(KEY_USER, user.toJson());
        publish(user);
    }

    /**
     * A new login: the login time is taken now.
     */
    void updateUser(UserModel user) {
        lastUpdateTime = System.currentTimeMillis();
        setUser(user);
    }

    /**
     * Fetches the current user's data again with its login state.
     */
    void refresh(AlListener<UserModel> listener) {
        String state = null == user ? "" : user.state;
        requestUser(state, ProviderHub.getInstance().getParams(), listener);
    }

    /**
     * Logs in the user of a login state handed in from outside, as a cloud game host does.
     */
    void loginByState(String state, String uid, AlListener<UserModel> listener) {
        requestUser(state, ProviderHub.getInstance().getParams(uid), listener);
    }

    /**
     * Trades a refresh token for the user's login; the caller decides what to do with the result.
     */
    void refreshToken(String refreshToken, String uid, String cloudExt, AlListener<OauthModel> listener) {
        ChainedMap<String, String> params = ProviderHub.getInstance().getParams(uid)
                .chain("refresh_token", refreshToken);
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }

        Request.post().api(REFRESH_URL).body(params).execute(OauthModel.class, listener);
    }

    private void requestUser(String state, ChainedMap<String, String> params, final AlListener<UserModel> listener) {
        params.put("state", state);
        params.put("source", SdkPreference.get("key_login_type", "4399"));
        Request.post().api(OAUTH_URL).body(params).execute(UserResponse.class, new AlListener<UserResponse>() {
            @Override
            public void onFinished(AlResult<UserResponse> result) {
                if (result.success() && result.data().user.isValid()) {
                    updateUser(result.data().user);
                    listener.onFinished(new AlResult<>(result, result.data().user));
                } else {
                    listener.onFinished(new AlResult<>(result, new UserModel()));
                }
            }
        });
    }

    private void publish(UserModel user) {
        setChanged();
        notifyObservers(user);
    }

    private static UserModel load() {
        String json = SdkPreference.get(KEY_USER, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            UserModel user = new UserModel();
            user.parse(new JSONObject(json));
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The oauth answer of a logged-in user (code 100 or 200) carries the user's fields at its top.
     */
    static class UserResponse implements ResponseModel {
        final UserModel user = new UserModel();

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            int code = data.optInt("code");
            return code == 100 || code == 200;
        }

        @Override
        public void parse(JSONObject data) {
            user.parse(data);
        }
    }
}
