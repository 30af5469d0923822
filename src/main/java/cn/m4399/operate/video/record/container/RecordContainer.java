/*
 * Process-wide singleton that drives screen recording. It runs a permission step, then starts,
 * resumes and stops RecordService through intents that carry an action code, then post-processes
 * the saved video. The state field ties the steps together: startFlow proceeds only from ready or
 * saving, canStart only from idle or finished, and stopRecording and discard act only while
 * recording. Delayed work runs on the main looper through postDelayed. A RecordLifecycle,
 * registered once per flow, reacts to activity pause and resume.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.FileAccessChecker;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoRecordStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The container for video record: menu, permissions, recording and trimming.
 */
public class RecordContainer {
    /**
     * State codes are compared only for equality, never by order.
     */
    public static final int STATE_IDLE = -1;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_LAUNCHING = 3;
    public static final int STATE_RECORDING = 4;
    public static final int STATE_SAVING = 5;
    public static final int STATE_FINISHED = 6;

    // The callback for Activity's lifecycle.
    private ActivityLifecycle lifecycleCallback;
    // To enqueue tasks to main (UI) thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The status of recording container.
    int state = STATE_IDLE;
    // Whether audio is recorded as well.
    boolean withAudio;
    // Store the videos.
    public final VideoRecordStorage storage = new VideoRecordStorage();

    private static final RecordContainer INSTANCE = new RecordContainer();

    private RecordContainer() {
    }

    public static RecordContainer getInstance() {
        return INSTANCE;
    }

    public void openMenu(final Activity activity) {
        // Opens the record menu only after FileAccessChecker reports success for the video
        // directory; on failure nothing is shown.
        new FileAccessChecker().check(activity, storage.ensureVideoDir(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    RecordMenuHelper.showEntry(activity);
                }
            }
        });
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isSupported() {
        return Device.SDK_INT >= 21;
    }

    /**
     * Posted to run 10 ms later on the main looper. It shows the floating suspension with the
     * current withAudio choice and sends action code 2 to RecordService.
     */
    final void startRecording(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().showSuspension(withAudio);
                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10L);
    }

    /**
     * Sends action code 4 only for audio recordings; stopRecording discards a video-only recording
     * instead of resuming it.
     */
    final void resumeRecording(final Activity activity) {
        if (withAudio) {
            Intent intent = new Intent(activity, RecordService.class);
            intent.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.startServiceCompat(activity, intent);
        }
    }

    public void stopRecording(final Activity activity) {
        // While recording, an audio recording saves the current file through trimVideo, which
        // moves the state to saving, and 200 ms later asks the service to resume. A video-only
        // recording is discarded, which stops the service. The toast shows in both cases, and the
        // suspension's recording is stopped even when nothing was recording.
        if (state == STATE_RECORDING) {
            if (withAudio) {
                trimVideo(activity, storage.createVideoFile(false));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeRecording(activity);
                    }
                }, 200L);
            } else {
                discard(activity, false);
            }

            final int textId = Res.string("m4399_record_suspension_interrupt_save");
            ActivityExt.toast(textId);
        }

        SuspensionManager.getInstance().stopRecording();
    }

    public boolean isFirstEnter() {
        return HelpDialog.isFirstEnter(false);
    }

    /**
     * Shows the suspension with audio on and sends action codes 1 and then 2 to RecordService, in
     * that order.
     */
    public void prepareRecording(Activity activity) {
        SuspensionManager.getInstance().showSuspension(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, intent);
        intent.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, intent);
    }

    public void publish(Activity activity, String path, AlListener<Void> listener) {
        PublishDialog.show(activity, path, listener);
    }

    public void markStatus(String path) {
        // Generates a thumbnail with 1 as the second argument; trimVideo passes 0 and TrimListener
        // passes 2.
        storage.generateThumbnail(path, 1);
    }

    /**
     * Open the video record. With floating record button and menu.
     *
     * @param activity  To start activity for PermissionDialog, etc.
     * @param requestAc Whether audio is recorded as well.
     * @param showMenu  Resets the state to ready first.
     */
    public void startFlow(final Activity activity, boolean requestAc, boolean showMenu) {
        if (!isSupported()) {
            return;
        }

        // showMenu forces the ready state, so the check below passes even from prepared or
        // finished. Without it, the flow continues only from ready or saving.
        if (showMenu) {
            state = STATE_READY;
        }

        if (state == STATE_READY || state == STATE_SAVING) {
            withAudio = requestAc;
            PermissionDialogHelper dialog = new PermissionDialogHelper();
            dialog.show(activity);

            // Registered only while the field is null. discard unregisters the callback and clears
            // the field, so the next flow binds a new callback to its own activity.
            if (lifecycleCallback == null) {
                registerLifecycle(activity);
            }
        }
    }

    public void discard(Activity activity, boolean fromVideoList) {
        // A discard from the video list also deletes the current video file; otherwise the file is
        // kept.
        if (fromVideoList) {
            SdkFileIO.rm(storage.createVideoFile(false));
        }

        // The lifecycle callback is removed and RecordService stopped only while recording; state
        // itself is not changed here.
        if (state == STATE_RECORDING) {
            if (lifecycleCallback != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                lifecycleCallback = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    public void markFinished() {
        state = STATE_FINISHED;
    }

    public void trimVideo(final Activity activity, final String path) {
        // Set before the service call. While saving, RecordLifecycle's pause handler resumes
        // recording, and startFlow still accepts a new flow.
        state = STATE_SAVING;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);
        // Reads the duration 100 ms after the service request. A missing or unparsable duration
        // leaves 0, and the callback returns without reporting or making a thumbnail.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration = 0;
                try {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(path);
                    String time = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    media.release();

                    duration = Long.parseLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Skip videos without a duration.
                if (duration <= 0) {
                    return;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("duration", String.valueOf(duration));
                    ClickEventReporter.reportEventWithExtend(74, String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The selected duration is in seconds and is scaled to ms. Example: a 30 s setting
                // gives 30000. A 45000 ms video is then trimmed from 15000 ms for 30000 ms,
                // keeping its last 30 seconds, while a 20000 ms video only gets a thumbnail.
                final long durationTrimmed = RecordSettings.getSelectedDuration() * 1000L;
                if (duration > durationTrimmed) {
                    scheduleTrim(path, duration - durationTrimmed, durationTrimmed);
                } else {
                    storage.generateThumbnail(path, 0);
                }

                try {
                    // The second report carries the kept length, capped at the selected duration,
                    // so a 45000 ms video is reported as 30000.
                    duration = duration > durationTrimmed ? durationTrimmed : duration;
                    json.put("duration", String.valueOf(duration));
                    ClickEventReporter.reportEventWithExtend(75, String.valueOf(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    public boolean canStart() {
        // Recording may start only when the top activity is the one held by the floating button
        // controller; otherwise a toast shows and false is returned.
        Activity top = ProviderHub.getInstance().getActivity();
        if (top != ProviderHub.getInstance().getFabController().getActivity()) {
            ActivityExt.toast(Res.string("m4399_record_msg_current_not_support"));
            return false;
        }

        // Only one record task at a time.
        if (state != STATE_IDLE && state != STATE_FINISHED) {
            final int msgRes = Res.string("m4399_record_msg_already_started");
            ActivityExt.toast(msgRes);
            return false;
        }

        return true;
    }

    /**
     * Keeps the tail part of the video with the given duration.
     */
    private void scheduleTrim(final String path, long startPosition, long durationMs) {
        // Output goes to a fresh storage path. The trim runs 1 s later on the main looper, and
        // TrimListener deletes the source only when clipping succeeds.
        final String pathTrimmed = storage.newVideoPath();
        TrimTask trim = new TrimTask(this, path, startPosition, durationMs, pathTrimmed);
        postDelayed(trim, 1000L);
    }

    public void postDelayed(Runnable action, long delayMillis) {
        mainHandler.postDelayed(action, delayMillis);
    }

    /**
     * The callback is bound to this activity as its host; its resume handler starts recording only
     * when that same activity resumes in the launching state.
     */
    private void registerLifecycle(Activity activity) {
        lifecycleCallback = new RecordLifecycle(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }
}
