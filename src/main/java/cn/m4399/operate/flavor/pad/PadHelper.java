/*
 * Connects the game to a separate game-center app through intents: it opens that app's login
 * router, asks it whether the game has been paid for, and opens the game's detail page.
 * initPackageName must run first, because isCheckEnabled, and so startCheck, treats a null
 * gamePackageName as check disabled, and every request carries that name. startCheck either
 * finishes the listener at once or stores it and launches OperateActivity hosting CheckFragment.
 * requestPaidCheck starts its activity from a fragment with REQUEST_CHECK_PAID, so the reply
 * reaches that fragment's onActivityResult.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.persist.PublicSetting;

public class PadHelper {
    static final String SDK_VERSION = "3.8.1";

    static final int REQUEST_CHECK_PAID = 2;
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FOUR = 4;
    static final int CODE_NONE = -1;

    static AlListener<Void> callback;
    static String gamePackageName;

    static final String GAME_BOX_MIN_VERSION = "6.3.0.37";

    /**
     * The activity's own package name is passed to PublicSetting.get as the fallback value.
     */
    public static void initPackageName(Activity activity) {
        gamePackageName = PublicSetting.get("game_package_name_key", activity.getPackageName());
    }

    static void openLoginRouter(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }

    public static boolean isCheckEnabled() {
        return gamePackageName != null && ProviderHub.getInstance().getConfigData().padConfig.checkEnabled;
    }

    public static void startCheck(Activity activity, AlListener<Void> listener) {
        if (!isCheckEnabled()) {
            listener.onFinished(AlResult.OK);
            return;
        }

        // Static and shared by the package; a second startCheck replaces the listener of the
        // first.
        callback = listener;

        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(CheckFragment.class)
                .start();
    }

    static void requestPaidCheck(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackageName);

        // Orientation 0 is only added in landscape and when compareVersion puts the installed game
        // box at or above GAME_BOX_MIN_VERSION; otherwise the intent carries no orientation extra.
        if (!OperateCenter.getInstance().getConfig().isPortrait()
                && ActionLauncher.compareVersion(App.gameBoxVersionName(), GAME_BOX_MIN_VERSION) >= 0) {
            intent.putExtra("orientation", 0);
        }
        fragment.startActivityForResult(intent, REQUEST_CHECK_PAID);
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackageName));
        context.startActivity(intent);
    }
}
