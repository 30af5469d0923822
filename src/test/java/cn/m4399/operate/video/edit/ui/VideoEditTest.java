/*
 * Tests the video trimming editor against a scripted back end, each starting from a fresh recorder
 * holding one 6000 ms video whose length the shadow media player and metadata retriever report.
 * openEditor launches the editor as the app does and waits until the player and the library load
 * have settled. drag moves a seek bar handle by converting millisecond positions to pixels through
 * x. The tests then check the clip file's length, the dialogs shown, the drafts list, and the
 * library-load requests the back end received.
 */
package cn.m4399.operate.video.edit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.VideoFixture;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
    private Backend backend;
    private Activity game;
    private String input;
    private String output;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        game = TestSdk.activity();
        TestSdk.initWithUser(game, "1001");
        // Each test takes a fresh recorder container, and the source video's path comes from that
        // container's storage.
        RecordContainer container = VideoFixture.freshRecorder();
        input = container.storage.newVideoPath();
        // The 6000 ms length here must match the duration registered with the shadows below and
        // the 6000f divisor in x().
        VideoFixture.makeVideo(new File(input), 6000);
        // For an input like ".../v.mp4" the clip goes to ".../v-clip.mp4" in the same directory.
        output = input.replace(".mp4", "-clip.mp4");
        // The device's player and decoder read the video's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // The retriever answers duration queries with a string of milliseconds, so the value is
        // registered as text.
        ShadowMediaMetadataRetriever.addMetadata(input, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
    }

    /**
     * Opens the editor as the recorder's save dialog and the video lists do, with the player ready and the ffmpeg
     * library's load (the back end's answer, then the kept copy) settled.
     */
    private OperateActivity openEditor() throws Exception {
        // Under Robolectric the launch only records an intent on the game activity; the next two
        // lines take it and build the editor from it.
        VideoEditLauncher.launchVideoEdit(game, input, output);
        Intent intent = shadowOf(game).getNextStartedActivity();
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        SurfaceView surface = page.findViewById(Res.id("m4399_ope_id_sv_video"));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks by itself, so each registered callback is
        // told the surface exists before any pumping.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        VideoFixture.pump(100);
        TestSdk.settle();
        return page;
    }

    /**
     * Drags a handle of the seek bar to the given position (ms) as the user's finger would.
     */
    private static void drag(VideoEditSeekBarView bar, int from, int to) {
        // All three events share one down time and the same y, so only x differs; the single move
        // jumps straight to the target.
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(bar, from), 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x(bar, to), 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x(bar, to), 10, 0));
    }

    /**
     * Maps a time in ms onto the bar's track, which starts one handle width from each edge.
     */
    private static float x(VideoEditSeekBarView bar, int position) {
        float handle = Res.dip2px(12);
        // Example: with a 1000 px bar and a 12 px handle, 1500 ms gives 12 + 976 * 1500 / 6000 =
        // 256 px.
        return handle + (bar.getWidth() - 2 * handle) * position / 6000f;
    }

    @Test
    public void trimmingCutsTheChosenPartAndOffersToPublishIt() throws Exception {
        VideoFixture.keepLibrary();
        OperateActivity page = openEditor();
        VideoEditSeekBarView bar = page.findViewById(Res.id("m4399_ope_id_sb_seek_bar"));
        // The start handle goes from 0 to 1500 and the end handle from 6000 to 4500, so about 3000
        // ms is kept.
        drag(bar, 0, 1500);
        drag(bar, 6000, 4500);
        long kept = bar.getEndPosition() - bar.getStartPosition();
        // A range is checked rather than 3000 exactly, since positions are rounded going from ms
        // to pixels and back.
        assertTrue(kept > 2500 && kept < 3500);

        page.findViewById(Res.id("m4399_ope_id_btn_publish")).performClick();
        // The publish dialog shows only after clipping ends, so this wait also waits for the
        // output file to be written.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof PublishDialog);

        // The written clip must match the kept range to within 100 ms.
        assertEquals(kept, VideoFixture.durationMs(output), 100);
        assertEquals("2", backend.last("/openapiv2/abiLoad-get.html").param("type"));
    }

    @Test
    public void leavingWithEditsKeepsTheClipAsADraft() throws Exception {
        VideoFixture.keepLibrary();
        // The clip's length is registered before the clip exists, and 4000 matches the 6000 to
        // 4000 drag below.
        ShadowMediaMetadataRetriever.addMetadata(output, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        OperateActivity page = openEditor();
        drag(page.<VideoEditSeekBarView>findViewById(Res.id("m4399_ope_id_sb_seek_bar")), 6000, 4000);

        // Leaving asks whether to keep the edit; keeping it clips and marks the clip a draft.
        page.findViewById(Res.id("m4399_ope_id_ibtn_back")).performClick();
        // The positive button is the choice to keep the edit.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        VideoFixture.await(page::isFinishing);
        // The clip is written after the page starts finishing, so the storage check polls until
        // exactly one entry appears.
        VideoFixture.await(() -> RecordContainer.getInstance().storage.listPublished().length == 1);
        assertEquals(output, RecordContainer.getInstance().storage.listPublished()[0].getId());

        // My videos lead to the drafts, which list it.
        AbsActivity.Launcher(game, OperateActivity.class).fragment(MyVideoFragment.class).start();
        OperateActivity videos = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Each pump lets the list load before the next step reads or clicks it.
        VideoFixture.pump(1000);
        videos.findViewById(Res.id("m4399_record_id_nav_tv_drafts")).performClick();
        VideoFixture.pump(1000);
        GridView drafts = videos.findViewById(Res.id("m4399_record_video_grid_videos"));
        // The drafts tab holds exactly one entry, the clip.
        assertEquals(1, drafts.getAdapter().getCount());
    }

    @Test
    public void cancellingAClipNeitherPublishesNorComplains() throws Exception {
        VideoFixture.keepLibrary();
        OperateActivity page = openEditor();
        drag(page.<VideoEditSeekBarView>findViewById(Res.id("m4399_ope_id_sb_seek_bar")), 0, 2000);

        page.findViewById(Res.id("m4399_ope_id_btn_publish")).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is checked right after the click, while clipping is still running.
        assertTrue(progress instanceof ClipProgressDialog);
        progress.findViewById(Res.id("m4399_ope_id_btn_cancel")).performClick();
        TestSdk.await(() -> !progress.isShowing());

        // After a cancel there is no publish dialog and no toast, and the editor stays open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PublishDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void withoutAVerifiedLibraryTheUserMayRetryAndTheEditorThenCloses() throws Exception {
        // This test builds the editor itself instead of using openEditor, and only waits for any
        // dialog to be showing.
        VideoFixture.forgetLoadedLibrary();
        VideoEditLauncher.launchVideoEdit(game, input, output);
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The title is read from the page's resources before the dialog appears, so it can be
        // compared with the dialog's text.
        String title = page.getString(Res.string("m4399_ope_video_edit_upgrade_library_failure_title"));
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The back end offers its library, but its answer carries no signature the loader can verify: the
        // library is never downloaded, and with no kept copy the user is asked.
        assertEquals("", backend.last("/openapiv2/abiLoad-get.html").param("md5"));
        assertNull(backend.last("/openapiv2/abiLoad-file.html"));
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) failure.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());

        // Retry asks the server again (an earlier test's editor may have asked too: only the retry's call counts).
        long asked = backend.calls.stream().filter(c -> c.path.equals("/openapiv2/abiLoad-get.html")).count();
        failure.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // Retrying fails again, so the test waits for a new dialog that is showing, not the
        // failure dialog it tapped.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != failure && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asked + 1,
                backend.calls.stream().filter(c -> c.path.equals("/openapiv2/abiLoad-get.html")).count());

        // The negative choice gives up, and the editor then finishes.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_negative")).performClick();
        TestSdk.await(page::isFinishing);
    }
}
