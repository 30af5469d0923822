/*
 * Tests the "my videos" list. Each test keeps two videos, older then newer, in a fresh recorder's
 * storage, and openMyVideos reaches the list through the record menu, as a user would. The
 * activity's controller is kept so a test can take the page through pause, stop and restart. The
 * checks cover newest-first order, opening a tapped video in the editor, choosing and deleting in
 * edit mode with both the file and the storage record removed, and keeping the chosen video after
 * the list reloads.
 */
package cn.m4399.operate.video.record.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.VideoFixture;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.RecordInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private Activity game;
    private RecordContainer container;
    /**
     * Kept so a test can drive the list page's lifecycle after openMyVideos returns.
     */
    private ActivityController<OperateActivity> myVideos;

    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
        game = TestSdk.activity();
        TestSdk.initWithUser(game, "1001");
        container = VideoFixture.freshRecorder();
    }

    /**
     * Opens my videos from the record menu, which the user centre's recording entry shows.
     */
    private OperateActivity openMyVideos() {
        RecordFacade.resumeRecord(game);
        VideoFixture.pump(0);
        // resumeRecord first shows a dialog that must be confirmed; the record menu appears only
        // after that and a pump.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        VideoFixture.pump(1000);
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_id_record_menu_my_video")).performClick();
        // The menu entry starts the page as an intent on the game, which is built and set up here.
        myVideos = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        VideoFixture.pump(1000);
        return myVideos.get();
    }

    @Test
    public void myVideosListsTheKeptVideosOpensOneForEditingAndDeletesTheChosenOne() throws Exception {
        String older = VideoFixture.keepVideo(container, 2000);
        String newer = VideoFixture.keepVideo(container, 3000);
        OperateActivity page = openMyVideos();
        GridView grid = page.findViewById(Res.id("m4399_record_video_grid_videos"));
        assertEquals(2, grid.getAdapter().getCount());
        // The list is newest first, so the video kept second is at position 0.
        assertEquals(newer, ((RecordInfo) grid.getAdapter().getItem(0)).getId());

        // A tap opens the video in the editor.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoEditFragment.class.getName(), edit.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        Bundle args = edit.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS);
        assertEquals(older, args.getString(VideoEditFragment.KEY_INPUT));

        // In edit mode a tap chooses; delete asks first.
        page.findViewById(Res.id("m4399_record_id_nav_tv_edit")).performClick();
        // In edit mode, position 0 (the newer video) is chosen instead of opened.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        page.findViewById(Res.id("m4399_ope_record_video_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // pump(0) runs the deletion queued by the confirmation before anything is checked.
        VideoFixture.pump(0);

        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        // Deleting removes the storage record as well as the file, leaving only the older one.
        assertEquals(1, container.storage.listRecords().length);
        assertEquals(older, container.storage.listRecords()[0].getId());
    }

    @Test
    public void aVideoKeptWhileAwayComesOnTopAndTheChosenOneStaysChosen() throws Exception {
        String older = VideoFixture.keepVideo(container, 2000);
        String newer = VideoFixture.keepVideo(container, 3000);
        OperateActivity page = openMyVideos();
        GridView grid = page.findViewById(Res.id("m4399_record_video_grid_videos"));
        page.findViewById(Res.id("m4399_record_id_nav_tv_edit")).performClick();
        // Position 1 chooses the older video.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        // The player goes back to the game, which keeps another recording, and returns.
        myVideos.pause().stop();
        String latest = VideoFixture.keepVideo(container, 2000);
        // The page comes back through restart, start and resume, and after a pump the list has
        // reloaded with the latest video at position 0.
        myVideos.restart().start().resume();
        VideoFixture.pump(1000);
        assertEquals(latest, ((RecordInfo) grid.getAdapter().getItem(0)).getId());

        page.findViewById(Res.id("m4399_ope_record_video_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        VideoFixture.pump(0);
        // The video chosen before leaving is the one deleted.
        assertEquals(newer, ((RecordInfo) grid.getAdapter().getItem(1)).getId());
        assertFalse(new File(older).exists());
    }
}
