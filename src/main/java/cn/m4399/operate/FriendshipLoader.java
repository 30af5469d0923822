/*
 * Fetches one of four friendship lists from the open API and reports the result as a status code
 * plus model. `fetch` turns the `type` arg into an index into `pagePaths` and picks the result
 * class that parses the response. It posts the game key and user state, and maps the outcome to 0
 * for success, 184 for network error and 3 for any other failure. Each nested result class extends
 * `FriendListModel` and fills one of its lists (`follows`, `followers` or `blackLists`) from the
 * parsed data array.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FriendshipLoader<T extends FriendshipModel> {

    /**
     * 四个接口的相对路径
     */
    private static final String[] pagePaths = new String[]{
            "friend-following.html",
            "friend-follower.html",
            "friend-list.html",
            "friend-blackList.html",
    };

    public void fetch(final ChainedMap<String, Object> args, final DataListener<FriendshipModel> listener) {
        final String type = (String) args.get("type");
        // Only null and a single space are rejected here, with code 3. Any other non-numeric text
        // makes `parseInt` throw. A number outside 0..3 throws when `pagePaths` is indexed.
        if(" ".equals(type) || type == null) {
            listener.onFinished(3, "Type error:for input string: \" \"", null);
            return;
        }
        int i_type = Integer.parseInt(type);
        // Types 0 and 2 both use the follow parser and differ only in the page they request.
        Class result_cls = FollowListResult.class;
        if(i_type == 1){
            //关注我的列表
            result_cls = FollowerListResult.class;
        }else if(i_type == 3){
            //黑名单
            result_cls = BlackListResult.class;
        }

        Map<String, String> params = new HashMap<>();
        params.put("game_key", ProviderHub.getInstance().getConfigData().gameKey);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // Only the follower list is paged. `String.valueOf` turns a missing page into the text
        // "null".
        if(i_type == 1)
            params.put("page", String.valueOf(args.get("page")));

        Request.post().api(
                "https://m.4399api.com/openapiv2/" + pagePaths[i_type])
                .body(params).execute(result_cls, new AlListener<FriendListModel>() {
            @Override
            public void onFinished(AlResult<FriendListModel> result) {
                if (result.success()) {
                    listener.onFinished(0,
                            result.message(), result.data());
                } else {
                    if (result.isNetworkError()) {
                        listener.onFinished(184,
                                result.message(), null);
                    } else {
                        listener.onFinished(3,
                                result.message(), null);
                    }
                }
            }
        });
    }

    private static class FollowerListResult extends FriendListModel{
        @Override
        public void parse(JSONObject jo) {
            super.parse(jo);
            // The parsed follower count becomes the public model's total.
            total = count;
            // `more` is true only when the field equals 1. A missing field counts as 0.
            more = jo.optInt("more", 0) == 1;
            if (data == null) {
                return;
            }
            //显示的是谁关注我们
            for (int i = 0; i < data.length(); i++) {
                JSONObject jData = data.optJSONObject(i);
                if (jData == null) {
                    continue;
                }
                // `isfriend` equal to "1" marks a follower that the user also follows. Any other
                // value, including a missing one, is false.
                followers.add(new FriendshipModel.Follower(
                        jData.optString("pt_uid"),
                        jData.optString("facetime"),
                        jData.optString("nick"),
                        jData.optString("sface"),
                        jData.optString("isfriend").equals("1")
                ));
            }
        }
    }

    private static class FollowListResult extends FriendListModel{
        @Override
        public void parse(JSONObject jo) {
            super.parse(jo);
            if(data == null) {
                return;
            }
            // `follows` is cleared before filling, whereas the follower and black-list parsers
            // append to their lists.
            follows.clear();
            //显示我们关注的玩家，同时显示关注和好友（互相关注）的标签
            for (int i = 0; i < data.length(); i++) {
                JSONObject jData = data.optJSONObject(i);
                if (jData == null) {
                    continue;
                }
                follows.add(new FriendshipModel.Follow(
                        jData.optString("pt_uid"),
                        jData.optString("isfriend").equals("1"),
                        jData.optString("dateline"),
                        jData.optString("facetime"),
                        jData.optString("nick"),
                        jData.optString("sface")
                ));
            }
        }
    }

    private static class BlackListResult extends FriendListModel{
        @Override
        public void parse(JSONObject jo) {
            super.parse(jo);
            if(data == null) {
                return;
            }
            //黑名单数据
            for (int i = 0; i < data.length(); i++) {
                JSONObject jData = data.optJSONObject(i);
                if (jData == null) {
                    continue;
                }
                blackLists.add(new PtUser(
                        jData.optString("pt_uid"),
                        jData.optString("nick"),
                        jData.optString("sface")
                ));
            }
        }
    }
}
