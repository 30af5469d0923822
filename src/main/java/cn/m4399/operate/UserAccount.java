package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.OneKeyMain;

/**
 * One of the accounts bound to the phone number of a one-key login, offered to the user to pick.
 */
public class UserAccount {
    public final String uid;
    public final String username;
    public final String nickname;
    public final String lastLoginTime;
    public final String facePath;

    public UserAccount(String uid, String username, String nickname, String lastLoginTime, String facePath) {
        this.uid = uid;
        this.username = username;
        this.nickname = nickname;
        this.lastLoginTime = lastLoginTime;
        this.facePath = facePath;
    }

    /**
     * The nickname, or the user name when there is none.
     */
    public String getName() {
        // A null or empty nickname falls back to username, which may itself be empty.
        return TextUtils.isEmpty(nickname) ? username : nickname;
    }

    public String getAvatarUrl() {
        return facePath;
    }

    /**
     * The account as the carrier login binds it: its user name.
     */
    public String toNegotiation() {
        // The carrier binding takes the user name, not the uid.
        return username;
    }

    /**
     * Goes on with the one-key login as this account.
     */
    public void login() {
        // Hands this account to OneKeyMain as the chosen one.
        OneKeyMain.getInstance().onNegotiation(this);
    }

    @Override
    public String toString() {
        // facePath is left out of the text.
        return "UserAccount{uid='" + uid + "', username='" + username + "', nickname='" + nickname
                + "', lastLoginTime='" + lastLoginTime + "'}";
    }
}
