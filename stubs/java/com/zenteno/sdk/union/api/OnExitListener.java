/* Stand-in for the host union SDK's exit listener (see bridge.AbsSDKPlugin): the plug-in only keeps it. */
package com.zenteno.sdk.union.api;

public interface OnExitListener {
}
