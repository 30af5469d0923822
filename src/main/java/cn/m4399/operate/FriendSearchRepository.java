/*
 * Posts a friend search by uid, along with the game key and user state from ProviderHub, and
 * parses the reply into FriendshipModel.Search entries. The network callback maps the result onto
 * the DataListener contract. Code 0 comes with the parsed response when the request succeeded and
 * the server code is 200. Any other case gives code 3 and null data.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

import org.json.JSONObject;

public class FriendSearchRepository {

    private static final String FRIEND_SEARCH_URL = "https://m.api-host.example/openapiv2/friend-search.html";

    public void searchFriends(String searchKey, final DataListener<FriendshipModel> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", ProviderHub.getInstance().getConfigData().gameKey);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // The search key is sent as the uid parameter exactly as given; there is no trimming or
        // empty check here.
        params.put("uid", searchKey);

        Request.post()
                .api(FRIEND_SEARCH_URL)
                .body(params)
                .execute(FriendSearchResponse.class, new AlListener<FriendSearchResponse>() {
                    @Override
                    public void onFinished(AlResult<FriendSearchResponse> result) {
                        // Both checks are required, so a successful transport that carries a
                        // non-200 result code is still reported as failure.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(0, result.message(), result.data());
                        } else {
                            listener.onFinished(3, result.message(), null);
                        }
                    }
                });
    }

    /**
     * Reuses FriendListModel's data and searchList fields and fills them from the reply's result
     * array.
     */
    private static class FriendSearchResponse extends FriendListModel {

        @Override
        public void parse(JSONObject json) {
            data = json.optJSONArray("result");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    // Entries that are not JSON objects are skipped. Missing fields become empty
                    // strings, or 0 for the relation, through optString and optInt.
                    if (item != null) {
                        searchList.add(new FriendshipModel.Search(item.optString("pt_uid"),
                                item.optString("nick"),
                                item.optString("sface"),
                                item.optInt("rela")));
                    }
                }
            }
        }
    }
}
