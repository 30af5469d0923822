/* Stand-in for the host union SDK's user (see AbsSDKPlugin): the one its token check gives. */
package com.zenteno.sdk.union.bridge;

public final class UserInfo {
    private final String uid;
    private final String token;

    public UserInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    /** The union server's token for the game's own server. */
    public String getToken() {
        return token;
    }
}
