/*
 * A page of relation results: a total, a flag for more pages, and four lists that the caller fills
 * for one kind of request. The lists are final and start out empty, so callers add to them instead
 * of replacing them. The kinds a request does not use stay empty rather than null.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友关系列表的一页；按请求的类型，只有对应的列表有数据
 */
public class FriendshipModel {
    public int total;
    public boolean more;
    public final List<Follower> followers = new ArrayList<>();
    public final List<Follow> follows = new ArrayList<>();
    /**
     * Blocked users reuse PtUser instead of a nested type of their own.
     */
    public final List<PtUser> blackLists = new ArrayList<>();
    public final List<Search> searchList = new ArrayList<>();

    /**
     * 关注我的用户
     */
    public static class Follower {
        public final String uid;
        public final String faceTime;
        public final String nick;
        public final String face;
        public final boolean isFriend;

        /**
         * Every nested type sets its fields only in its constructor, so an entry cannot change
         * after it is built.
         */
        public Follower(String uid, String faceTime, String nick, String face, boolean isFriend) {
            this.uid = uid;
            this.faceTime = faceTime;
            this.nick = nick;
            this.face = face;
            this.isFriend = isFriend;
        }
    }

    /**
     * 我关注的用户；isFriend 表示互相关注
     */
    public static class Follow {
        public final String uid;
        public final boolean isFriend;
        public final String dateline;
        public final String faceTime;
        public final String nick;
        public final String face;

        public Follow(String uid, boolean isFriend, String dateline, String faceTime, String nick, String face) {
            this.uid = uid;
            this.isFriend = isFriend;
            this.dateline = dateline;
            this.faceTime = faceTime;
            this.nick = nick;
            this.face = face;
        }
    }

    /**
     * 搜索到的用户；rela 是与当前用户的关系
     */
    public static class Search {
        public final String uid;
        public final String nick;
        public final String face;
        /**
         * The relation is kept as the raw int from the caller.
         */
        public final int rela;

        public Search(String uid, String nick, String face, int rela) {
            this.uid = uid;
            this.nick = nick;
            this.face = face;
            this.rela = rela;
        }
    }
}
