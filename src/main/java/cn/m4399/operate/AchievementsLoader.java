/*
 * Loads the achievement list with one encrypted POST. fetchData builds a JSON body from the
 * config's game key, the app's certificate hash, its version name and the current account's uid
 * and state. It encrypts that body, posts it to the map's post_url and turns the answer into the
 * DataListener's code, message and list. The constructor only passes TimedDataAsync its 30-second
 * period.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's whole achievement list, cached for 30 seconds. Unlike AchievementDataAsync it needs
 * no role, so only the game and the current account are sent to the post_url of the params.
 */
class AchievementsLoader extends TimedDataAsync<List<AchievementDetail>> {

    AchievementsLoader() {
        // 30 * 1000L is 30000 milliseconds, and the long literal keeps the product a long.
        super(30 * 1000L);
    }

    @Override
    protected void fetchData(ChainedMap<String, Object> map, final DataListener<List<AchievementDetail>> listener) {
        try {
            String body = new JSONObject()
                    .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                    .put("state", OperateCenter.getInstance().getCurrentAccount().getState())
                    .toString();
            // The address comes from the caller's map under post_url, and the body sent is the
            // encrypted JSON, not the plain text.
            Request.post().api(map.optString("post_url", ""))
                    .body(GameCipherService.instance.encryptParams(body))
                    .execute(AchievementListResponse.class, new AlListener<AchievementListResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementListResponse> result) {
                            if (result.success()) {
                                // On success a code of 200 becomes 0 for the listener, and any
                                // other success code passes through with the parsed list: 200
                                // gives (0, message, list), 201 gives (201, message, list).
                                listener.onFinished(result.code() == 200 ? 0 : result.code(),
                                        result.message(), result.data().achievements);
                            } else {
                                // A failed request passes its own code and message on, with no
                                // list.
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            // Both exceptions can only come from building or encrypting the body, so no request
            // has been sent; the listener gets code 3 and a localized decode-error text.
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }
}
