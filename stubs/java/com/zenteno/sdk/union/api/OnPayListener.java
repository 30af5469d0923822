/* Stand-in for the host union SDK's pay listener, which the game gives it (see bridge.AbsSDKPlugin). */
package com.zenteno.sdk.union.api;

public interface OnPayListener {
    void onSuccess();

    void onFailed(String msg);
}
