/*
 * Runs the screen recorder end to end under Robolectric. setUp registers a plain Activity as the
 * game's launcher, starts the SDK for user 1001, grants audio recording and prepares a recorder
 * with a video encoder through VideoFixture. startRecording walks the user path through the help,
 * menu and permission dialogs, the consent activity and RecordService until the floating control
 * shows. The tests then tap, drag or break storage and check saved and clipped records, position
 * limits and failure handling. Robolectric only records started services, so relayServices replays
 * them into one ServiceController. VideoFixture.pump advances posted work between steps.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.VideoFixture;
import cn.m4399.operate.video.record.storage.RecordInfo;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private ActivityController<Activity> game;
    /**
     * Stays null until relayServices sees the first started intent. Tests reach the running
     * RecordService through it and destroy it by hand.
     */
    private ServiceController<RecordService> service;
    private RecordContainer container;

    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
        // The game's activity, its launcher, whose pauses and resumes the recorder follows.
        game = Robolectric.buildActivity(Activity.class).setup();
        ComponentName name = new ComponentName(game.get(), Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the component and a MAIN/LAUNCHER filter with the shadow package manager, so
        // lookups for the app's launch activity resolve to this one.
        shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(name, launcher);
        TestSdk.initWithUser(game.get(), "1001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        container = VideoFixture.freshRecorder();
        VideoFixture.addVideoEncoder();
    }

    private static void click(Dialog dialog, String id) {
        View view = dialog.findViewById(Res.id(id));
        // The id doubles as the failure message, so a missing view names itself instead of causing
        // a bare NullPointerException on click.
        assertNotNull(id, view);
        view.performClick();
        VideoFixture.pump(0);
    }

    /**
     * Hands the services the code started to the one RecordService, as the system would.
     */
    private void relayServices() {
        // Every intent goes to the same instance: the service is created once and then receives a
        // startCommand per intent, with flags 0 and start id 1.
        for (Intent intent : VideoFixture.startedServices()) {
            if (service == null) {
                service = Robolectric.buildService(RecordService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * From the user centre's call to a running recording: the menu (and its settings when a duration is given),
     * the permission step, the user's consent, the service, and the floating control once the game is back.
     */
    private View startRecording(String entrance, int durationItem) throws Exception {
        RecordFacade.resumeRecord(game.get());
        VideoFixture.pump(0);
        // The first time, the help comes before the menu.
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        Dialog menu = ShadowDialog.getLatestDialog();
        // A negative durationItem skips the settings dialog. Otherwise it is the position in the
        // durations grid, used as the item id too.
        if (durationItem >= 0) {
            VideoFixture.pump(1000);
            click(menu, "m4399_ope_id_record_menu_set");
            Dialog settings = ShadowDialog.getLatestDialog();
            GridView durations = settings.findViewById(Res.id("m4399_record_setting_durations"));
            durations.performItemClick(null, durationItem, durationItem);
            click(settings, "m4399_id_record_setting_quit");
        }
        click(menu, entrance);
        // The first time, the permissions are explained before they are asked for.
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");

        // The permission step is an OperateActivity started from the game. Building it lets it ask
        // for a result, which is answered with RESULT_OK and the fixture's consent data; after
        // that the page finishes itself.
        Intent permissionPage = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<OperateActivity> page =
                Robolectric.buildActivity(OperateActivity.class, permissionPage).setup();
        ShadowActivity.IntentForResult capture = shadowOf(page.get()).getNextStartedActivityForResult();
        shadowOf(page.get()).receiveResult(capture.intent, Activity.RESULT_OK, VideoFixture.captureConsent());
        assertTrue(page.get().isFinishing());
        relayServices();
        // With consent given, the container only launches. The game's own pause and resume below
        // is what brings it to recording, once the next service start is awaited and relayed.
        assertEquals(RecordContainer.STATE_LAUNCHING, container.getState());

        game.pause().resume();
        VideoFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        VideoFixture.pump(1000);
        relayServices();
        assertEquals(RecordContainer.STATE_RECORDING, container.getState());

        WindowManager wm = (WindowManager) game.get().getSystemService(Context.WINDOW_SERVICE);
        // The floating control is found among the views the shadow window manager holds, by simple
        // class name. If none is there, the start is treated as failed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getClass().getSimpleName().equals("SuspensionWindow")) {
                return view;
            }
        }
        throw new AssertionError("no floating control");
    }

    /**
     * A tap at x (on the screen) on the floating control.
     */
    private static void tap(View view, int x) {
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point 50 ms apart, so the control sees a tap rather than a
        // drag. y is fixed at 1 and only x chooses the half that is hit.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        VideoFixture.pump(0);
    }

    /**
     * The device writes the captured screen into the file the recorder was given.
     */
    private String capture(long durationMs) throws Exception {
        // The storage hands out the next video path. A video of the given length is written there,
        // and its duration is registered with the shadow retriever so that reading the file's
        // metadata reports the same number.
        String path = container.storage.createVideoFile(false);
        VideoFixture.makeVideo(new File(path), durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        return path;
    }

    @Test
    public void recordingIsKeptInMyVideos() throws Exception {
        View control = startRecording("m4399_record_id_entrance_recording", -1);
        String path = capture(3000);

        // Any tap on the running timer saves the recording.
        tap(control, 1);
        // The tap makes the code stop the service. Robolectric does not destroy it, so it is
        // destroyed here to let the save finish.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();

        VideoFixture.await(() -> container.storage.listRecords().length == 1);
        RecordInfo record = container.storage.listRecords()[0];
        // A record's id is its file path, and its duration comes from the metadata set in capture:
        // 3000 ms.
        assertEquals(path, record.getId());
        assertEquals(3000, record.getDuration());
    }

    @Test
    public void clippingKeepsTheLastSecondsSetInTheSettings() throws Exception {
        VideoFixture.keepLibrary();
        // The second duration offered, 60 seconds.
        View control = startRecording("m4399_record_id_entrance_edit", 1);
        String path = capture(62000);

        // A tap on the save half of the control clips the last 60 seconds.
        tap(control, ((WindowManager.LayoutParams) control.getLayoutParams()).x + Res.dip2px(50));
        // Clipping arrives as another service start, so it has to be relayed.
        relayServices();
        VideoFixture.await(() -> container.storage.listRecords().length == 1);

        RecordInfo clip = container.storage.listRecords()[0];
        // From 62000 ms of footage, the last 60 s are kept. The clip file is checked to within 100
        // ms, its record is checked exactly, and the full recording is removed afterwards.
        assertEquals(60000, VideoFixture.durationMs(clip.getId()), 100);
        assertEquals(60000, clip.getDuration());
        assertFalse(new File(path).exists());
    }

    @Test
    public void theControlDraggedPastTheTopStopsThere() throws Exception {
        View control = startRecording("m4399_record_id_entrance_recording", -1);
        // The press starts one pixel inside the window's origin. The move then pulls 1000 px
        // upward, well past the top, and y must come to rest at 0.
        int x = ((WindowManager.LayoutParams) control.getLayoutParams()).x + 1;
        int y = ((WindowManager.LayoutParams) control.getLayoutParams()).y + 1;
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 1000, 0));
        assertEquals(0, ((WindowManager.LayoutParams) control.getLayoutParams()).y);
    }

    @Test
    public void aRecordingStartedAsTheGameClosesShowsNoControl() throws Exception {
        // Recording starts, and the game finishes before any posted work runs, so the control's
        // show step finds the game closing.
        container.startRecording(game.get());
        game.get().finish();
        VideoFixture.pump(100);
        assertFalse(SuspensionManager.getInstance().isShowing());
    }

    @Test
    public void withoutStorageARecordingStopsAndTheMenuDoesNotOpen() throws Exception {
        startRecording("m4399_record_id_entrance_recording", -1);

        // The video folder can no longer be written: the periodic check stops the service.
        File folder = new File(container.storage.ensureVideoDir());
        for (File f : folder.listFiles()) {
            assertTrue(f.delete());
        }
        // The video folder is replaced by a plain file of the same name, so nothing can be written
        // there any more.
        assertTrue(folder.delete() && folder.createNewFile());
        ((Runnable) service.get().executor.getQueue().peek()).run();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        VideoFixture.pump(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String tip = game.get().getString(Res.string("m4399_record_insufficient_storage_space_tip"));
        assertEquals(tip, ((TextView) dialog.findViewById(Res.id("m4399_record_id_check_tip"))).getText().toString());
        assertEquals(RecordContainer.STATE_FINISHED, container.getState());

        // A second request while storage is still missing only shows the tip as a toast. No new
        // dialog opens, so the latest dialog is still the earlier one.
        RecordFacade.resumeRecord(game.get());
        VideoFixture.pump(0);
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
