package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.support.Res;

import com.zenteno.sdk.union.api.OnLoginListener;
import com.zenteno.sdk.union.api.OnPayListener;
import com.zenteno.sdk.union.api.PayInfo;
import com.zenteno.sdk.union.api.RoleInfo;
import com.zenteno.sdk.union.bridge.UserInfo;
import com.zenteno.sdk.union.plugin.M4399SDKPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the example game (README: "The start"). Robolectric is the Android system here, with the stand-ins of
 * stubs/ (the back end on this machine, the native library the build compiles): this class does the system's part
 * (the game's launcher entry, starting its activity and the SDK's, the pages a WebView would load) and its player's
 * (reading the screens the SDK shows, pressing the game's buttons, filling the login page, leaving a payment unpaid);
 * the game's part is all in {@link GameActivity}.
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

        // The login button: the SDK's login page, filled in and sent by the player.
        game.login();
        logIn(game);
        // Each step waits for one more answer in told before the next button is pressed, so the
        // answers stay in order.
        TestSdk.await(() -> game.told.size() == 2);

        // The shop button: the recharge screen, its pay button, the pay page, which the player leaves unpaid.
        game.recharge();
        leaveUnpaid(game);
        TestSdk.await(() -> game.told.size() == 3);

        unionSdk();
    }

    /**
     * A game that goes through the union SDK: the union SDK (the host's stand-in) creates the plug-in with its params
     * and the game's listeners, and calls it as the game asks.
     */
    private static void unionSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A list of its own: the union listeners' answers are counted apart from the game's told.
        List<String> told = new CopyOnWriteArrayList<>();
        M4399SDKPlugin plugin = new M4399SDKPlugin(app);
        // The params carry only the game key, the same one GameActivity uses.
        plugin.setSDKParams("{\"gameKey\":\"" + GameActivity.GAME_KEY + "\"}");
        plugin.setListeners(new OnLoginListener() {
            @Override
            public void onSuccess(UserInfo user) {
                told.add("union login: user " + user.getUid() + ", token " + user.getToken());
            }

            @Override
            public void onFailed(String msg) {
                told.add("union login failed: " + msg);
            }
        }, new OnPayListener() {
            @Override
            public void onSuccess() {
                told.add("union pay: paid");
            }

            @Override
            public void onFailed(String msg) {
                told.add("union pay failed: " + msg);
            }
        }, msg -> told.add("union logout"));
        plugin.onApplicationCreate(app);
        Activity game = TestSdk.activity();

        // Login: the first one inits the SDK with the params' key; a login kept from before needs no page.
        plugin.login(game);
        // Waits for either an answer (a login kept from before) or the started login page. peek
        // leaves the intent for next() in logIn to take.
        TestSdk.await(() -> !told.isEmpty() || shadowOf(game).peekNextStartedActivity() != null);
        if (told.isEmpty()) {
            logIn(game);
        }
        await(told, 1);
        plugin.onReportRoleInfo(new RoleInfo("enterServer", "s1", "一区", "r1", "勇者", "1", "0"));
        GameActivity.print("union role: " + plugin.mCacheRoleId + " on server " + plugin.mCacheServerId);
        // attach carries the game's order number and money the price, as in the game's own
        // recharge of 6.
        plugin.pay(game, new PayInfo().setServerPayData("{\"attach\":\"example-order-2\",\"money\":\"6\"}"));
        leaveUnpaid(game);
        await(told, 2);
        plugin.logout(game);
        await(told, 3);

        // Exit: the SDK's quit dialog; leaving ends the app through the host.
        plugin.exit(game, null, null);
        Dialog quit = dialog("m4399_ope_quit_dialog_title");
        GameActivity.print("screen: " + text(quit, "m4399_ope_quit_dialog_title"));
        // The negative button is the one that leaves the game.
        quit.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        // The dialog closes before the SDK answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Done once the plug-in has recorded its call to kill the process.
        TestSdk.await(() -> plugin.calls.contains("killProcess"));
        GameActivity.print("union host: " + plugin.calls);
    }

    private static void await(List<String> told, int size) throws Exception {
        TestSdk.await(() -> told.size() == size);
        // Prints the newest answer, at index size - 1; size 2 prints the pay answer.
        GameActivity.print(told.get(size - 1));
    }

    /**
     * The player fills in and sends the login page that the SDK starts from the game.
     */
    private static void logIn(Activity game) throws Exception {
        Activity page = next(game);
        // The WebView here loads nothing. The form is posted by hand to the page's address, and
        // the address the server answers with goes to the page's client as the WebView's next
        // navigation.
        WebView web = page.findViewById(Res.id("m4399_native_webview"));
        String form = shadowOf(web).getLastLoadedUrl();
        GameActivity.print("screen: the login page " + form);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitLogin(form, "player", "pw-player"));
    }

    /**
     * On the recharge screen that the SDK starts from the game, the player picks the web channel and pays, then leaves
     * the pay page unpaid and gives the payment up.
     */
    private static void leaveUnpaid(Activity game) throws Exception {
        Activity screen = next(game);
        // Waits for the confirm view, which the screen may add after it is shown.
        TestSdk.await(() -> screen.findViewById(Res.id("m4399_ope_pay_view_confirm_text")) != null);
        choose(screen, "网页支付");
        // Three seconds of main-looper time let the delayed work of the channel choice run before
        // confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(Res.id("m4399_ope_pay_view_confirm_text")).performClick();
        Dialog pay = dialog("m4399_native_webview");
        WebView payPage = pay.findViewById(Res.id("m4399_native_webview"));
        GameActivity.print("screen: the pay page " + shadowOf(payPage).getLastLoadedUrl());
        // Back on the pay page asks whether to leave; the negative button of that dialog gives the
        // payment up.
        pay.onBackPressed();
        Dialog leave = dialog("m4399_id_tv_negative");
        GameActivity.print("screen: " + text(leave, "m4399_id_tv_dialog_title"));
        leave.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = screen.findViewById(Res.id("m4399_ope_pay_status_subject"));
        GameActivity.print("screen: " + status.getText());
        screen.onBackPressed();
    }

    /**
     * The activity the SDK starts from the game, built and shown.
     */
    private static Activity next(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        // A one-slot array, since the lambda can't set a local variable. getNextStartedActivity
        // takes the intent, so each started activity is built once.
        TestSdk.await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                .asSubclass(Activity.class), intent[0]).setup().get();
    }

    /**
     * The player opens the whole channel list and taps the channel of this name.
     */
    private static void choose(Activity screen, String channelName) {
        View more = screen.findViewById(Res.id("m4399_ope_pay_channel_expander"));
        // Clicked only when visible, so the full list is opened once.
        if (more.getVisibility() == View.VISIBLE) {
            more.performClick();
        }
        ListView list = screen.findViewById(Res.id("m4399_ope_pay_channel_list"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row is built for each index to read its name; every row whose name matches
            // is clicked.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(Res.id("m4399_ope_pay_channel_name"));
            if (channelName.equals(name.getText().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The player fills and sends the login page's form: the address the page then goes to.
     */
    private static String submitLogin(String url, String name, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("username=" + name + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // The answer names the next address as url=...". For content="0;url=/done", /done is
            // returned. With no match, null is returned.
            Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(new String(readAll(in), StandardCharsets.UTF_8));
            return next.find() ? next.group(1) : null;
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end; a 4096-byte buffer never reads 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * The game's activity, declared as its launcher (as the game's manifest does), started.
     */
    private static GameActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Declared as MAIN/LAUNCHER, as in the game's manifest, so a lookup of the package's
        // launcher finds the game.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, launcher);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static Dialog dialog(String viewId) throws Exception {
        // The latest dialog may still be an earlier one; it is taken only once it holds the wanted
        // view.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(Res.id(viewId)) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, String viewId) {
        TextView view = dialog.findViewById(Res.id(viewId));
        // A missing view reads as empty.
        return view == null ? "" : view.getText().toString();
    }
}
