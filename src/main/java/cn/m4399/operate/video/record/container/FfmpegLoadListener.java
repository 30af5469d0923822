/*
 * Receives the result of the dynamic FFmpeg load that RecordLifecycle starts. On success it begins
 * recording in the host activity; on failure it rolls the flow back so the user can retry from the
 * record menu.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

class FfmpegLoadListener implements AlListener<Void> {
    final RecordLifecycle lifecycle;

    FfmpegLoadListener(RecordLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // Cleared on both outcomes so that a later resume of the host activity can start another
        // load attempt.
        lifecycle.loading = false;

        if (result.success()) {
            // Dynamic load success, start recording.
            lifecycle.container.startRecording(lifecycle.hostActivity);
        } else {
            RecordMenuHelper.showEntry(lifecycle.hostActivity);

            // Delete empty file when initializing failed
            SdkFileIO.rm(lifecycle.container.storage.createVideoFile(false));

            // toast failure
            final int msgRes = Res.string("m4399_record_container_sus_dynamic_load_failure");
            ActivityExt.toast(msgRes);

            // to preparing for retrying
            lifecycle.container.state = RecordContainer.STATE_READY;
        }
    }
}
