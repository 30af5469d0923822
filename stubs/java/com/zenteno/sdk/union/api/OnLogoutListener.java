/* Stand-in for the host union SDK's logout listener, which the game gives it (see bridge.AbsSDKPlugin). */
package com.zenteno.sdk.union.api;

public interface OnLogoutListener {
    void onLogout(String msg);
}
