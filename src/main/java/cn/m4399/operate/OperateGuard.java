/*
 * Decides whether guard activation runs before the caller continues: a disabled guard passes
 * immediately, an invalid activity fails with BAD, otherwise GameBoxActivation takes over the
 * listener.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

public class OperateGuard {
  public static boolean isEnabled() {
    // Reads the flag without null checks, so provider config data must already be loaded.
    return ProviderHub.getInstance().getConfigData().flags.guardEnabled;
  }

  public static void checkActivity(Activity activity, AlListener<Void> listener) {
    if (isEnabled()) {
      if (AlChecker.isActivityValid(activity)) {
        new GameBoxActivation(activity, listener).start();
      } else {
        JUL.sLog.e("activity not valid");
        listener.onFinished(AlResult.BAD);
      }
    } else {
      listener.onFinished(AlResult.OK);
    }
  }
}
