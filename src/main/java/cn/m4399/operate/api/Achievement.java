package cn.m4399.operate.api;

import cn.m4399.operate.AchievementManager;
import cn.m4399.operate.GameCipherService;
import cn.m4399.operate.support.ChainedMap;

import java.util.List;

/**
 * 4399成就模块封装类
 */
public class Achievement {
    /**
     * 成就更新模式
     */
    public enum UpdateMode {
        /**
         * UPDATE_ADD maps to growSteps, UPDATE_SET to makeSteps and UPDATE_MAX to reach.
         */
        UPDATE_ADD,
        UPDATE_SET,
        UPDATE_MAX
    }

    /**
     * 设置游戏的 appKey
     *
     * @param appKey 分配给游戏的 appKey
     */
    public static void init(String appKey) {
        // This is the same call as GameChart.init, so either one sets the key for both modules.
        GameCipherService.instance.init(appKey);
    }

    /**
     * 初始化成就，每个游戏角色在使用成就模块时需要以角色为单位初始化成就相关数据
     *
     * @param gameKey    分配给游戏的 appKey
     * @param account    游戏角色的唯一标识id
     * @param dataListener 成就模块初始化结果返回回调
     */
    public static void initRole(String gameKey, String account, final OpeDataListener<Void> dataListener) {
        AchievementManager.getInstance().initialize(gameKey, account, dataListener);
    }

    /**
     * 查询当前游戏角色成就是否已经初始化
     *
     * @param gameKey    分配给游戏的 appKey
     * @param account    游戏角色的唯一标识id
     */
    public static boolean isRoleInit(String gameKey, String account){
        // Delegates to isAchieved. The answer covers role initialisation, not any single
        // achievement.
        return AchievementManager.getInstance().isAchieved(gameKey, account);
    }

    /**
     * 获取游戏角色的成就列表
     *
     * @param gameKey      分配给游戏的 appKey
     * @param account      游戏角色的唯一标识id
     * @param dataListener 获取成就列表数据的返回回调
     */
    public static void getAchievementList(String gameKey, String account,
                                          final OpeDataListener<List<AchievementDetail>> dataListener) {
        AchievementManager.getInstance().listAchievements(gameKey, account, dataListener);
    }

    /**
     * 获取全量成就列表
     *
     * @param dataListener 获取成就列表数据的返回回调
     */
    public static void getGameAchievement(final OpeDataListener<List<AchievementDetail>> dataListener) {
        // The request carries an empty parameter map, with no game key or account, so the list is
        // not tied to a role.
        AchievementManager.getInstance().fetchList(new ChainedMap<String, Object>(), dataListener);
    }


    /**
     * 更新成就信息
     *
     * @param gameKey      分配给游戏的 appKey
     * @param account      游戏角色的唯一标识id
     * @param mode           需要更新的方式
     * @param achievementId  需要更新的成就id
     * @param value           需要更新的值
     * @param dataListener 成就更新结果返回回调
     */
    public static void updateAchievement(String gameKey, String account, UpdateMode mode,
                                         String achievementId, int value, final OpeDataListener<Void> dataListener) {
        // A null mode matches no branch. Nothing is sent and dataListener is never called.
        if (mode == UpdateMode.UPDATE_ADD) {
            AchievementManager.getInstance().growSteps(gameKey, account, achievementId,
                    value, dataListener);
        } else if (mode == UpdateMode.UPDATE_SET) {
            AchievementManager.getInstance().makeSteps(gameKey, account, achievementId,
                    value, dataListener);
        } else if (mode == UpdateMode.UPDATE_MAX) {
            AchievementManager.getInstance().reach(gameKey, account, achievementId,
                    value, dataListener);
        }
    }
}
