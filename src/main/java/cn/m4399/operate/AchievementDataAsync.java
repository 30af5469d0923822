/*
 * Caches the player's achievement list and sends achievement submits and updates, each as an
 * encrypted POST built from the map's rawData JSON plus common account fields. A successful
 * submitAchievement records the account key that updateAchievement and fetchData require, so a
 * submit must succeed first for the current role. Submits also stamp lastSubmitTime, which makes
 * needsRefresh force a new list fetch, while updates patch the matching entry of the cached list
 * in place. Results reach the DataListener as 0 for HTTP 200, the server code otherwise, or 3 when
 * encryption or JSON building fails.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementDataAsync extends TimedDataAsync<List<AchievementDetail>> {
    /**
     * Key of the account whose submit last succeeded; it starts empty and no built or fallback key
     * is ever empty, so no account counts as current before a submit.
     */
    String accountKey = "";
    /**
     * Wall-clock milliseconds of the last list reply and the last successful submit, compared only
     * in needsRefresh.
     */
    long lastFetchTime;
    long lastSubmitTime;
    /**
     * Last list reply, replaced on every fetch response; updateAchievement edits its entries in
     * place.
     */
    AchievementListResponse achievementList;

    public AchievementDataAsync() {
        // 30 000 ms handed to TimedDataAsync, which super.needsRefresh consults when no submit is
        // newer than the last fetch.
        super(30 * 1000L);
    }

    @Override
    protected boolean needsRefresh() {
        // A submit after the last list fetch makes the cached list stale
        if (lastFetchTime < lastSubmitTime) {
            // E.g. fetch at t=1000 and submit at t=1500: 1000 < 1500, so the list is fetched again
            // without asking the superclass.
            return true;
        }
        return super.needsRefresh();
    }

    public void submitAchievement(final ChainedMap<String, Object> map, final DataListener<Void> listener) {
        String key = buildAccountKey(map);
        // An account already submitted for skips the network and reports code 0 with a resource
        // message.
        if (isCurrentAccount(key)) {
            listener.onFinished(0,
                    Res.getString(Res.string("m4399_ope_achievement_success_init")), null);
            return;
        }

        // Read before the request so the callback can send it as event 148's extra data.
        final JSONObject rawData = map.optJSONObject("rawData");
        final String url = map.optString("post_url", "");
        try {
            // attachCommonParams adds gamekey, cert hash, version, uid and state to rawData before
            // encryption; an encryption or JSON error lands in the catch below.
            Request.post().api(url).body(GameCipherService.instance.encryptParams(attachCommonParams(map).toString()))
                    .execute(new AlListener<Response>() {
                @Override
                public void onFinished(AlResult<Response> result) {
                    if (!result.success()) {
                        listener.onFinished(result.code(), result.message(), null);
                    } else {
                        // Only a successful response sets the key that later update and fetch
                        // calls check.
                        accountKey = buildAccountKey(map);
                        // Marks the cached list stale through needsRefresh.
                        lastSubmitTime = System.currentTimeMillis();
                        JSONObject result1 = result.data().json();
                        // Response JSON code 126 suppresses event 148; any other code, including a
                        // missing one read as 0, reports it.
                        if (result1.optInt("code") != 126) {
                            ClickEventReporter.reportEventWithExtend(
                                    148,
                                    rawData.toString()
                            );
                        }
                        // HTTP 200 becomes 0 for the caller; other success codes pass through
                        // unchanged.
                        listener.onFinished(result.code() == 200 ? 0
                                        : result.code(), result.message(),
                                null);
                    }
                }
            });
        } catch (GeneralSecurityException | JSONException e) {
            // Code 3 covers both failed encryption and failed JSON building.
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    public void updateAchievement(ChainedMap<String, Object> map, final DataListener<Void> listener) {
        // Without a prior successful submit for this role the update is refused with code 3.
        if (!isCurrentAccount(buildAccountKey(map))) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }

        try {
            final JSONObject rawData = map.optJSONObject("rawData");
            // Selects which cached list entry to patch once the reply arrives.
            final String achievementId = rawData.optString("achievement_id");
            Request.post().api((String) map.get("post_url"))
                    .body(GameCipherService.instance.encryptParams(attachCommonParams(map).toString()))
                    .execute(AchievementDetailResponse.class, new AlListener<AchievementDetailResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementDetailResponse> result) {
                            if (!result.success()) {
                                listener.onFinished(result.code(), result.message(), null);
                            } else {
                                AchievementDetailResponse data = result.data();
                                // Events and the patch need a cached list and a reply carrying
                                // both personal and rarity data; otherwise the listener still gets
                                // the mapped code.
                                if (achievementList != null && achievementList.achievements != null
                                        && data != null && data.personal != null && data.rarity != null) {
                                    ClickEventReporter.reportEventWithExtend(
                                            149,
                                            rawData.toString());
                                    // Event 150 fires in addition to 149 only when achieveTime is
                                    // non-empty and not "0".
                                    if (!TextUtils.isEmpty(data.personal.achieveTime)
                                            && !"0".equals(data.personal.achieveTime)) {
                                        ClickEventReporter.reportEventWithExtend(
                                                150,
                                                rawData.toString());
                                    }

                                    // Linear search by id; only the first matching entry is
                                    // updated, and an id absent from the list leaves the cache
                                    // unchanged.
                                    for (int i = 0; i < achievementList.achievements.size(); i++) {
                                        AchievementDetail it = achievementList.achievements.get(i);
                                        if (it.id.equals(achievementId)) {
                                            it.personalAchieve = data.personal;
                                            it.rarityStatistics = data.rarity;
                                            break;
                                        }
                                    }
                                }
                                listener.onFinished(result.code() != 200 ? result.code()
                                        : 0, result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    @Override
    protected void fetchData(ChainedMap<String, Object> map, final DataListener<List<AchievementDetail>> listener) {
        if (!isCurrentAccount(buildAccountKey(map))) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }

        try {
            // The list comes from this fixed endpoint, while submit and update take post_url from
            // the map.
            final String url = "https://archive.sdk-api.example/achievement/list";
            Request.post().api(url)
                    .body(GameCipherService.instance.encryptParams(attachCommonParams(map).toString()))
                    .execute(AchievementListResponse.class, new AlListener<AchievementListResponse>() {
                        @Override
                        public void onFinished(AlResult<AchievementListResponse> result) {
                            // Set before the success check, so a failed reply also counts as a
                            // fetch for needsRefresh and replaces achievementList with that
                            // reply's data.
                            lastFetchTime = System.currentTimeMillis();
                            achievementList = result.data();
                            if (result.success()) {
                                listener.onFinished(
                                        result.code() == 200 ? 0 : result.code(),
                                        result.message(), achievementList.achievements);
                                // Event 151 is reported after the listener has received the list.
                                ClickEventReporter.reportEvent(151);
                            } else {
                                listener.onFinished(result.code(), result.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            listener.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    /**
     * An empty key falls back to "00" plus the current uid; e.g. uid 123 compares "00123" with
     * accountKey.
     */
    public boolean isCurrentAccount(String key) {
        if (TextUtils.isEmpty(key)) {
            key = "00" + OperateCenter.getInstance().getCurrentAccount().getUid();
        }
        return accountKey.equals(key);
    }

    /**
     * Writes five account and app fields into the map's own rawData, overwriting same-named keys,
     * and returns that object, so every caller also changes the map's data.
     */
    public JSONObject attachCommonParams(ChainedMap<String, Object> map) throws JSONException {
        JSONObject rawData = map.optJSONObject("rawData");
        rawData.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        rawData.put("cert_hash", App.signCertSha256());
        rawData.put("version", App.versionName());
        rawData.put("uid", OperateCenter.getInstance().getCurrentAccount().getUid());
        rawData.put("state", OperateCenter.getInstance().getCurrentAccount().getState());
        return rawData;
    }

    public String buildAccountKey(ChainedMap<String, Object> map) {
        try {
            JSONObject params = attachCommonParams(map);
            // Joined without separators: server_id "s1", role_id "r9" and uid 123 give "s1r9123",
            // and absent keys add nothing.
            return params.optString("server_id") + params.optString("role_id") + params.optString("uid");
        } catch (JSONException e) {
            // A JSON failure yields "", which isCurrentAccount replaces with the "00"+uid
            // fallback.
            return "";
        }
    }
}
