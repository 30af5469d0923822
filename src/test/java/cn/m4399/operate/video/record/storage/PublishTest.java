/*
 * Tests the publish dialog that RecordFacade.startRecord shows for a kept video. installGameBox
 * registers an installed game box package whose router activity answers
 * GameBoxLauncher.ACTION_ROUTER, so implicit router intents resolve. publishTo opens the dialog
 * and taps a channel by its grid position, and results gathers what the start callback reports.
 * One test checks the intent sent to the game box; the other checks that a too-short video, and a
 * channel whose app is not installed, send nothing and report nothing.
 */
package cn.m4399.operate.video.record.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.GridView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.VideoFixture;
import cn.m4399.operate.video.record.container.RecordContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    private Backend backend;
    private Activity game;
    private RecordContainer container;
    /**
     * Filled by the startRecord callback; if it stays empty, no result was ever reported.
     */
    private final List<AlResult<Void>> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        game = TestSdk.activity();
        TestSdk.initWithUser(game, "1001");
        container = VideoFixture.freshRecorder();
    }

    /**
     * The game box app of the given version, with the page that takes a published video.
     */
    private static void installGameBox(String version) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = version;
        pm.installPackage(box);
        ComponentName router = new ComponentName(box.packageName, "com.m4399.gamecenter.RouterActivity");
        pm.addActivityIfNotPresent(router);
        // The filter needs CATEGORY_DEFAULT because implicit intents passed to startActivity
        // resolve only to activities whose filters list the default category.
        IntentFilter filter = new IntentFilter(GameBoxLauncher.ACTION_ROUTER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(router, filter);
    }

    /**
     * Opens the publish dialog as the editor does and taps the channel at the given place.
     */
    private void publishTo(String path, int channel) {
        RecordFacade.startRecord(game, path, results::add);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_share_gv_channel"));
        // The channel number is used as both the item position and its id, with no view; in these
        // tests 0 is the game box and 1 the second sharing app.
        channels.performItemClick(null, channel, channel);
    }

    @Test
    public void publishingToTheGameBoxSendsTheVideo() throws Exception {
        installGameBox("6.8.0");
        String path = VideoFixture.keepVideo(container, 6000);

        publishTo(path, 0);
        // The result arrives asynchronously, so the test waits for it before reading the intent
        // that was started.
        TestSdk.await(() -> !results.isEmpty());

        assertTrue(results.get(0).success());
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals("playervideo/publish", sent.getStringExtra("routerUrl"));
        // The video goes as a content Uri rather than a file path; its last segment is still the
        // file's name.
        Uri video = Uri.parse(sent.getStringExtra("video_path"));
        assertEquals("content", video.getScheme());
        assertEquals(new File(path).getName(), video.getLastPathSegment());
        assertEquals(new File(path).length(), sent.getLongExtra("video_size", 0));
        // The duration is sent in whole seconds, so the 6000 ms video gives 6.
        assertEquals(6, sent.getIntExtra("video_duration", 0));
        assertEquals("sdk_video_tips", backend.last("/openapiv2/label-index.html").param("key"));
    }

    @Test
    public void tooShortVideosAndMissingAppsAreNotSent() throws Exception {
        installGameBox("6.8.0");
        String path = VideoFixture.keepVideo(container, 2000);

        // The server's tips set the shortest video the game box takes.
        publishTo(path, 0);
        // With the game box installed, the 2000 ms video is turned away with a toast once the tips
        // have arrived.
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("视频不足5秒，无法分享", ShadowToast.getTextOfLatestToast());

        // QQ is not installed.
        ShadowDialog.getLatestDialog().dismiss();
        publishTo(path, 1);
        assertEquals(game.getString(Res.string("m4399_ope_share_install_qq_worn")), ShadowToast.getTextOfLatestToast());

        // Neither attempt started an activity or reported a result.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(results.isEmpty());
    }
}
