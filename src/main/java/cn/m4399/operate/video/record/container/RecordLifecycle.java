/*
 * Activity lifecycle callback registered by RecordContainer. When any activity pauses, it saves or
 * stops the recording. When the host activity resumes in the launching state, it starts recording,
 * loading FFmpeg first for audio recordings.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * Follows the host activity to start, resume or stop recording.
 */
class RecordLifecycle extends ActivityLifecycle {
    final RecordContainer container;
    final Activity hostActivity;
    /**
     * Prevents a second FFmpeg load from starting while one is running; FfmpegLoadListener clears
     * it.
     */
    boolean loading = false;

    RecordLifecycle(RecordContainer container, Activity hostActivity) {
        this.container = container;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onActivityPaused(Activity paused) {
        // The saving check must come before the recording check: stopRecording with audio switches
        // the state to saving, so the reverse order would run both branches in one pause.
        if (container.state == RecordContainer.STATE_SAVING) {
            container.resumeRecording(paused);

            SuspensionManager.getInstance().stopRecording();
        }
        if (container.state == RecordContainer.STATE_RECORDING) {
            container.stopRecording(paused);
        }
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        if (container.state == RecordContainer.STATE_LAUNCHING
                && resumed.equals(hostActivity)) {
            if (container.withAudio) {
                if (!loading) {
                    loading = true;
                    final FfmpegDynamicLoadHelper dynamicHelper
                            = new FfmpegDynamicLoadHelper(hostActivity);
                    dynamicHelper.load(new FfmpegLoadListener(this));
                }
            } else {
                container.startRecording(hostActivity);
            }
        }
    }
}
