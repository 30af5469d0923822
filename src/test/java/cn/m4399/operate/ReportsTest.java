/*
 * Checks two reports made around SDK init against the Backend stub from TestSdk. The first test
 * makes conf-init ask for the integration check and removes the game's services. It then follows
 * the issues dialog, its help links and the init.check report. The second test lets init install
 * the crash handler and feeds it one game crash and one SDK crash. It checks that only the SDK
 * crash is kept as a file, which the next init sends and removes.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.crash.CrashInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.backend.Backend;

/**
 * What init reports: the lint of the game's integration (LintReport) and the SDK's crashes (CrashInterceptor).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Endpoint both tests wait on: the lint report and the crash upload both arrive here.
     */
    private static final String REPORT = "/openapiv2/report-index.html";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
    }

    @Test
    public void initWithTheCheckOnShowsAndReportsWhatTheGameLacks() throws Exception {
        // show_dialog asks for the issues dialog, and link is the help page that each issue points
        // into.
        backend.on("/openapiv2/conf-init.html", call -> json("code", 200, "message", "success", "result",
                json("env_encrypt", 0, "sdk_check", json("show_dialog", true, "title", "接入检查",
                        "message", "以下几项需要处理", "link", "https://help.example/lint"))));
        Activity activity = TestSdk.activity();
        // The game declares no services at all.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).services = null;
        // setCheckEnable(true) turns the integration check on for this init.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity).setGameKey(TestSdk.GAME_KEY)
                .setCheckEnable(true).build());
        OperateCenter.getInstance().init(activity, new TestSdk.InitResult());
        TestSdk.await(() -> lintDialog() != null);

        Dialog dialog = lintDialog();
        assertEquals("以下几项需要处理", GameBoxTest.text(dialog, "m4399_ope_lint_issues_message"));
        ViewGroup issues = dialog.findViewById(Res.id("m4399_ope_init_issues_container"));
        String activities = Res.getString(Res.string("m4399_ope_init_issue_activity_required_subject"));
        TextView activityIssue = null;
        // Keeps the issue row whose text is the activity-required subject; if no row matches, the
        // click below fails with a null pointer.
        for (int i = 0; i < issues.getChildCount(); i++) {
            TextView issue = (TextView) issues.getChildAt(i);
            activityIssue = activities.contentEquals(issue.getText()) ? issue : activityIssue;
        }
        activityIssue.performClick();
        // Each issue opens the help link with its anchor appended after #.
        assertEquals("https://help.example/lint#activities_required",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        TestSdk.await(() -> backend.last(REPORT) != null && "init.check".equals(backend.last(REPORT).param("event")));
        // The data parameter is JSON whose issues field holds a JSON array as a string, with one
        // entry per row shown.
        JSONArray reported = new JSONArray(new JSONObject(backend.last(REPORT).param("data")).getString("issues"));
        assertEquals(issues.getChildCount(), reported.length());
        // Anchors are joined with a trailing space, so each contains check matches a whole anchor
        // and not a longer one that starts with it.
        String anchors = "";
        for (int i = 0; i < reported.length(); i++) {
            anchors += reported.getJSONObject(i).getString("anchor") + " ";
        }
        assertTrue(anchors, anchors.contains("activities_required "));
        assertTrue(anchors, anchors.contains("services_required "));
    }

    @Test
    public void anSdkCrashIsKeptAndSentAtTheNextStart() throws Exception {
        // Cleared first, so the handler read after init is the one this init installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        TestSdk.init(TestSdk.activity());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashInterceptor);
        File dir = new File(AlContext.options().mainDir(), "crash");

        // A crash outside the SDK is left to the game.
        Throwable game = new IllegalStateException("game crash");
        // The stack holds game frames only, so the handler leaves this crash alone and writes no
        // file.
        game.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.game.Main", "run", "Main.java", 9)});
        handler.uncaughtException(Thread.currentThread(), game);
        assertEquals(0, crashes(dir).length);

        // This exception keeps the stack it was created with, which runs through this test. It is
        // kept as one .crash file holding the message and the game key.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("sdk crash"));
        File[] kept = crashes(dir);
        assertEquals(1, kept.length);
        String text = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("error_msg=java.lang.IllegalStateException: sdk crash"));
        assertTrue(text.contains("app_game_key=" + TestSdk.GAME_KEY));

        TestSdk.backend();
        TestSdk.init(TestSdk.activity());
        // A second init finds the file, sends its text to the report endpoint and deletes it; the
        // wait needs both.
        TestSdk.await(() -> crashes(dir).length == 0 && backend.calls.stream()
                .anyMatch(call -> call.path.equals(REPORT) && call.text().contains("error_msg=java.lang.IllegalStateException: sdk crash")));
        // Cleared again so that this interceptor does not handle crashes in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static File[] crashes(File dir) {
        // listFiles gives null when the folder does not exist yet; that becomes an empty array so
        // the length checks still work.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".crash"));
        return files == null ? new File[0] : files;
    }

    private static Dialog lintDialog() {
        // Only a showing InitIssuesDialog counts, so dialogs dismissed earlier are passed over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof InitIssuesDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }
}
