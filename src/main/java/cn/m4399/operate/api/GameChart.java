package cn.m4399.operate.api;

import cn.m4399.operate.RankingApi;
import cn.m4399.operate.UserInfoProvider;
import cn.m4399.operate.GameCipherService;

import java.util.List;

/**
 * 游戏排行榜。使用前先调用 {@link #init(String)}。
 */
public class GameChart {
    /**
     * 初始化游戏 key
     *
     * @param appKey 游戏 key
     */
    public static void init(String appKey) {
        // Same call as Achievement.init, so both modules share one key.
        GameCipherService.instance.init(appKey);
    }

    /**
     * 获取当前用户信息
     *
     * @return 当前用户信息
     */
    public static PtUser getPtUser() {
        return UserInfoProvider.currentUser();
    }

    /**
     * 获取游戏排行榜列表信息
     *
     * @param onDataListener 返回值为排行榜列表
     */
    public static void getGameChart(OpeDataListener<List<ChartDescriptor>> onDataListener) {
        // A new RankingApi is created for every call, and no state is kept between calls here.
        new RankingApi()
                .getRankingList(onDataListener);
    }

    /**
     * 获取排行榜
     *
     * @param gameKey         游戏 key
     * @param boardId         积分板 id
     * @param rankStart       开始排名
     * @param rankNum         拿取排名数量
     * @param onDataListener  返回回调
     */
    public static void getChartByRange(String gameKey,
                                       int boardId,
                                       final int rankStart,
                                       int rankNum,
                                       final OpeDataListener<List<ChartItem>> onDataListener) {
        // Converts the count to an inclusive end rank. rankStart 1 and rankNum 10 request ranks 1
        // to 10. A rankNum of 0 gives an end one below the start.
        new RankingApi()
                .getRankingRange(gameKey, boardId, rankStart, rankStart + rankNum - 1, onDataListener);
    }

    /**
     * 获取角色附近的排行
     *
     * @param gameKey         游戏 key
     * @param boardId         积分板 id
     * @param roleId          角色 id
     * @param afterCount      排名后面拿取数量
     * @param preCount        排名前面拿取数量
     * @param onDataListener  返回值为排行榜条目列表
     */
    public static void getChartAroundRole(String gameKey,
                                          int boardId,
                                          final String roleId,
                                          int afterCount,
                                          int preCount,
                                          final OpeDataListener<List<ChartItem>> onDataListener) {
        // RankingApi takes preCount before afterCount, the reverse of this method's parameter
        // order. Swapping them here would swap the ranks fetched above and below the role.
        new RankingApi()
                .getAroundRanking(gameKey, boardId, roleId, preCount, afterCount,
                        onDataListener);
    }

    /**
     * 上传积分信息
     *
     * @param gameKey         游戏 key
     * @param boardId         游戏排行榜 id
     * @param roleId          角色 id
     * @param roleName        角色名称
     * @param roleServer      所属区服
     * @param achievement     上传的分值
     * @param onDataListener  上传结果返回回调
     */
    public static void updateByRole(String gameKey,
                                    int boardId,
                                    final String roleId,
                                    final String roleName,
                                    String roleServer,
                                    final float achievement,
                                    final OpeDataListener<Boolean> onDataListener) {
        // The score is sent as a float, and the listener receives a Boolean result.
        new RankingApi()
                .updateScore(gameKey, boardId, roleId, roleName, roleServer, achievement, onDataListener);
    }
}
