/*
 * Follows or unfollows users by posting a form to fixed endpoints. Each form carries the game key
 * and user state from ProviderHub plus the target ids. The response is parsed as a JSONModel, and
 * the caller's listener is adapted to receive the outcome.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class FriendApi {
    private static final String UNFOLLOW_URL = "https://m.api.example/openapiv2/friend-unfollow.html";
    private static final String FOLLOW_URL = "https://m.api.example/openapiv2/friend-follow.html";

    public void follow(String uidArray, DataListener<Void> listener) {
        HashMap<String, String> params = new HashMap<>();
        // Both values are read from ProviderHub on each call, so they reflect the config and user
        // current at that moment.
        params.put("game_key", ProviderHub.getInstance().getConfigData().gameKey);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // The id string is sent as given under "uids". Its format is not checked here.
        params.put("uids", uidArray);

        Request.post()
                .api(FOLLOW_URL).body(params)
                .execute(JSONModel.class, ListenerAdapters.adapt(listener));
    }

    public void unfollow(String uid, DataListener<Void> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", ProviderHub.getInstance().getConfigData().gameKey);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // A single id is sent under "uid", while follow uses "uids".
        params.put("uid", uid);

        Request.post()
                .api(UNFOLLOW_URL).body(params)
                .execute(JSONModel.class, ListenerAdapters.adapt(listener));
    }
}
