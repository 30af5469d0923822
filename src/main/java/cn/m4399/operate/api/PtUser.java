/*
 * An immutable user record; the no-argument form sets every field to an empty string, not null.
 */
package cn.m4399.operate.api;

/**
 * 平台用户：uid、昵称和头像
 */
public class PtUser {
    public final String uid;
    public final String nick;
    public final String avatar;

    /**
     * 没有有效用户时的空用户
     */
    public PtUser() {
        this("", "", "");
    }

    public PtUser(String uid, String nick, String avatar) {
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
    }
}
