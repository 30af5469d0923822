package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.FriendshipFacade;
import cn.m4399.operate.UserInfoProvider;

/**
 * 可以使用该类的方法进行好友关系操作。例如查看好友列表、关注、取消关注、邀请用户等。
 */
public class Friendship {
    /**
     * 关注
     */
    public static final int FOLLOW = 0;
    /**
     * 粉丝
     */
    public static final int FOLLOWER = 1;
    /**
     * 互相关注
     */
    public static final int MUTUAL = 2;
    /**
     * 拉黑
     */
    public static final int BLACK = 3;

    /**
     * 获取当前用户信息
     *
     * @return 当前用户信息
     */
    public static PtUser getPtUser() {
        // Same source as GameChart.getPtUser.
        return UserInfoProvider.currentUser();
    }

    /**
     * 获取好友列表
     *
     * @param type     列表类型：{@link #FOLLOW}、{@link #FOLLOWER}、{@link #MUTUAL} 或 {@link #BLACK}
     * @param page     列表页码
     * @param listener 返回好友列表
     */
    public static void list(int type, int page,
                            final OpeDataListener<FriendshipModel> listener) {
        // type and page are passed on unchecked. Values other than the four constants are left to
        // FriendshipFacade.
        FriendshipFacade.getInstance().loadFriendshipPage(type, page, listener);
    }

    /**
     * 查询用户
     *
     * @param nickName 查询条件
     * @param listener 返回查询结果
     */
    public static void search(String nickName, final OpeDataListener<FriendshipModel> listener) {
        // Searches by nickname, so the result may contain several users.
        FriendshipFacade.getInstance().queryFriendship(nickName, listener);
    }

    /**
     * 添加关注
     *
     * @param toUserUid uid
     * @param listener  返回添加结果
     */
    public static void follow(String toUserUid, final OpeDataListener<Void> listener) {
        // follow and unfollow take a uid, not a nickname.
        FriendshipFacade.getInstance().addFriendship(toUserUid, listener);
    }

    /**
     * 删除关注
     *
     * @param toUserUid uid
     * @param listener  返回值为删除结果
     */
    public static void unfollow(String toUserUid, final OpeDataListener<Void> listener) {
        FriendshipFacade.getInstance().deleteFriendship(toUserUid, listener);
    }

    /**
     * 邀请用户
     *
     * @param activity  当前活动
     * @param toUserUid uid
     * @param listener  返回值为邀请结果
     */
    public static void invite(final Activity activity,
                              String toUserUid,
                              final OpeDataListener<Void> listener) {
        // Unlike the other calls, inviting needs an activity, which is passed on to
        // bindFriendship.
        FriendshipFacade.getInstance().bindFriendship(activity, toUserUid, listener);
    }
}
