package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example game (README: "The start"). Robolectric is the Android system here, with the stand-ins of
 * stubs/ (the back end on this machine, the native library the build compiles): this class does the system's part
 * (the game's launcher entry, starting its activity) and its player's (reading the screens the SDK shows, filling the
 * login page, leaving a payment unpaid); the game's part is all in {@link GameActivity}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The back end started, and the SDK's log config that keeps its logcat handler off outside the sandbox.
        TestSdk.backend();
        GameActivity game = launch();

        // Init: no user kept on this device, so the SDK prompts a login.
        TestSdk.await(() -> game.told.size() == 1);
        Dialog prompt = dialog("m4399_id_tv_dialog_title");
        GameActivity.print("screen: " + text(prompt, "m4399_id_tv_dialog_title") + " / "
                + text(prompt, "m4399_component_tv_message"));
    }

    /**
     * The game's activity, declared as its launcher (as the game's manifest does), started.
     */
    private static GameActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, launcher);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static Dialog dialog(String viewId) throws Exception {
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(Res.id(viewId)) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, String viewId) {
        TextView view = dialog.findViewById(Res.id(viewId));
        return view == null ? "" : view.getText().toString();
    }
}
