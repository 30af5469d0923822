/*
 * Posts an OAuth request built from the shared base parameters, the user's state and the stored
 * login type, and parses the response into an OauthModel for the caller's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

public class OauthRequest {

    private static final String OAUTH_URL = "https://api.example/openapiv2/oauth.html";

    public static void requestOauth(final AlListener<OauthModel> callback) {
        final Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // Falls back to a fixed default source when no login type has been stored.
        params.put("source", SdkPreference.get("key_login_type", "4399"));
        Request.post().api(OAUTH_URL).body(params).execute(OauthModel.class, callback);
    }
}
