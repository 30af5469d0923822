/* Stand-in for the host union SDK's login listener, which the game gives it (see bridge.AbsSDKPlugin). */
package com.zenteno.sdk.union.api;

import com.zenteno.sdk.union.bridge.UserInfo;

public interface OnLoginListener {
    void onSuccess(UserInfo user);

    void onFailed(String msg);
}
