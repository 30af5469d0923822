/*
 * Routes achievement requests from the game to the server. Each public method validates its inputs
 * through checkParams, packs the ids and step into a rawData JSON object with buildParams, adds
 * the endpoint under POST_URL_KEY and hands the map to one of two loaders. A failed check is
 * reported to the listener with code 3 and nothing is sent; a null listener is only logged. One
 * eagerly created instance holds both loaders, and every request needs the SDK initialized, the
 * cipher service ready and a valid user.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轻量级成就系统交互入口。
 */
public class AchievementManager {
    /**
     * Map key that carries the target endpoint; each request sets it just before dispatch,
     * replacing any value already in the map.
     */
    private static final String POST_URL_KEY = "post_url";
    private static final AchievementManager INSTANCE = new AchievementManager();
    /**
     * 获取成就列表
     */
    private final AchievementsLoader listApi;

    /**
     * 提交、初始化成就
     */
    private final AchievementDataAsync api;

    /**
     * Private so that getInstance is the only way in; the loaders are created once and shared by
     * all requests.
     */
    private AchievementManager() {
        listApi = new AchievementsLoader();
        api = new AchievementDataAsync();
    }

    /**
     * 返回单例对象。
     *
     * @return 单例对象
     */
    public static AchievementManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化成就
     *
     * @param serverId 服务器id,不能为空
     * @param roleId   角色id,不能为空
     * @param listener 初始化结果的回调,不能为null
     */
    public void initialize(String serverId, String roleId, OpeDataListener<Void> listener) {
        // Both ids must be non-empty; on failure the listener has already been told, so the method
        // just returns.
        if (!checkParams(listener, serverId, roleId)) return;
        // Initialization sends an empty achievement id and a step of 0, so the same payload shape
        // as the step calls is kept.
        postInitialize(buildParams(serverId, roleId, "", 0), listener);
    }

    /**
     * 提交成就的进度变化
     *
     * @param serverId      服务器id
     * @param roleId        角色
     * @param achievementId 成就id
     * @param changeStep    成就提升的进度
     * @param listener      提交结果的回调,不能为null
     */
    public void makeSteps(String serverId, String roleId, String achievementId, int changeStep, OpeDataListener<Void> listener) {
        if (!checkParams(listener, serverId, roleId, achievementId)) return;
        // The step sent here is the change to add, e.g. changeStep 2 puts "step":2 into rawData
        // for that achievement.
        ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, changeStep)
                .chain(POST_URL_KEY, "https://archive.gamesdk.example/achievement/make-steps");
        api.updateAchievement(params, listener);
    }

    public void setChannel(String channel) {
        // Passes the channel to GameCipherService.init; every request below is refused with code 3
        // while that service reports it is not ready.
        GameCipherService.instance.init(channel);
    }


    private void postInitialize(ChainedMap<String, Object> params, OpeDataListener<Void> listener) {
        // Only the listener is checked here because initialize has already validated both ids.
        if (!checkParams(listener)) return;
        params.put(POST_URL_KEY, "https://archive.gamesdk.example/achievement/initialize");
        api.submitAchievement(params, listener);
    }

    /**
     * 是否有中转的成就上报任务
     *
     * @param serverId 服务器id
     * @param roleId   角色
     */
    public boolean isAchieved(String serverId, String roleId) {
        // A throwaway listener is passed so that a failed check returns false without calling back
        // anyone.
        if (!checkParams(new OpeDataListener<Response>() {
            @Override
            public void onFinished(int code, String msg, Response data) {

            }
        }, serverId, roleId)) {
            return false;
        }
        // Key built by plain concatenation, e.g. server "s1", role "r9" and uid "1001" give
        // "s1r91001".
        final String suffix = serverId + roleId + OperateCenter.getInstance().getCurrentAccount().getUid();
        return api.isCurrentAccount(suffix);
    }

    /**
     * 达成成就
     *
     * @param serverId      服务器id
     * @param roleId        角色
     * @param achievementId 成就id
     * @param goalStep      成就达成的目标进度
     * @param listener      达成的结果回调
     */
    public void reach(String serverId, String roleId, String achievementId, int goalStep, OpeDataListener<Void> listener) {
        if (!checkParams(listener, serverId, roleId, achievementId)) return;
        // goalStep fills the same "step" field that makeSteps uses for a change, so only the
        // endpoint tells the two requests apart.
        ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, goalStep)
                .chain(POST_URL_KEY, "https://archive.gamesdk.example/achievement/reach");
        api.updateAchievement(params, listener);
    }

    /**
     * 列出已达到和未达到的成就列表
     *
     * @param listener 用于回调该次请求的结果
     */
    public void fetchList(ChainedMap<String, Object> params, OpeDataListener<List<AchievementDetail>> listener) {
        if (!checkParams(listener)) return;
        // The caller's map is changed in place, and an endpoint it already had under POST_URL_KEY
        // is replaced.
        params.put(POST_URL_KEY, "https://archive.gamesdk.example/achievement/list");
        listApi.get(params, listener);
    }

    /**
     * 列出已达到和未达到的成就列表
     *
     * @param serverId 服务器id
     * @param roleId   角色id
     * @param listener 用于回调该次请求的结果
     */
    public void listAchievements(String serverId, String roleId, OpeDataListener<List<AchievementDetail>> listener) {
        if (!checkParams(listener, serverId, roleId)) return;
        // Listing needs no particular achievement, so an empty id and a step of 0 fill the
        // payload.
        ChainedMap<String, Object> params = buildParams(serverId, roleId, "", 0);
        params.put(POST_URL_KEY, "https://archive.gamesdk.example/achievement/list");
        api.get(params, listener);
    }

    /**
     * 提交成就的进度变化
     *
     * @param serverId      服务器id
     * @param roleId        角色id
     * @param achievementId 成就id
     * @param changeStep    成就提升的进度
     * @param listener      提交结果的回调,不能为null
     */
    public void growSteps(String serverId, String roleId, String achievementId, int changeStep, OpeDataListener<Void> listener) {
        // Only the server and role ids are checked here, so an empty achievementId still goes into
        // the request.
        if (!checkParams(listener, serverId, roleId)) return;
        ChainedMap<String, Object> params = buildParams(serverId, roleId, achievementId, changeStep)
                .chain(POST_URL_KEY, "https://archive.gamesdk.example/achievement/grow-steps");
        api.updateAchievement(params, listener);
    }

    private ChainedMap<String, Object> buildParams(String serverId, String roleId, String achievementId, int changeStep) {
        ChainedMap<String, Object> params = new ChainedMap<>();
        // A JSONException is swallowed, leaving the map without rawData instead of failing the
        // call.
        try {
            params.put("rawData", new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("achievement_id", achievementId)
                    .put("step", changeStep));
        } catch (JSONException ignored) {
        }
        return params;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: null listener (logged only), SDK
     * not initialized, any empty string in params, cipher service not ready, invalid user. With no
     * strings passed, only the listener and the three state checks apply.
     */
    private <T> boolean checkParams(OpeDataListener<T> listener, String... params) {
        if (listener == null) {
            Log.e(ProviderHub.ROOT_PACKAGE, "OpeDataListener listener cannot be null");
            return false;
        }
        if (!SdkInitializer.isInitialized()) {
            listener.onFinished(3, ProviderHub.ROOT_PACKAGE + " not initialized", null);
            return false;
        }
        if (params != null && params.length > 0) for (String param : params) {
            // TextUtils.isEmpty treats null and "" alike, so a null id fails with the same
            // message.
            if (TextUtils.isEmpty(param)) {
                listener.onFinished(3, Res.getString(Res.string("m4399_ope_main_empty_no_inited")), null);
                return false;
            }
        }

        if (!GameCipherService.instance.isReady()) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return false;
        }
        if (!ProviderHub.getInstance().isUserValid()) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_user_invalid")), null);
            return false;
        }
        return true;
    }
}
