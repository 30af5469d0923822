/*
 * Lazily created singleton that opens the game forum launcher on an activity, tagged with a trace
 * string resource, but only while a remote config switch is on.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

public class GameBoxEntry {

    public void showEntry(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        new GameBoxLauncher().setTraceRes(Res.string("m4399_ope_game_box_from_ea"))
                .forGameForum()
                .launchOn(activity);
    }

    public boolean isEnabled() {
        return ProviderHub.getInstance().getConfigData().switches.gameBoxEntry;
    }

    private GameBoxEntry() {
    }

    public static GameBoxEntry getInstance() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the instance is built once, when this class is first loaded through
     * getInstance.
     */
    static class Holder {
        private static final GameBoxEntry instance = new GameBoxEntry();
    }
}
