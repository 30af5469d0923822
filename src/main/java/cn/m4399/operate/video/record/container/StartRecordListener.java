/*
 * Callback for the video-directory access check that starts the media recorder and arms periodic
 * storage checks. Its service and checker fields are reused by StorageCheckTask.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileAccessChecker;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class StartRecordListener implements AlListener<Void> {
    final RecordService service;
    final FileAccessChecker checker;

    StartRecordListener(RecordService service, FileAccessChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // On success with a recorder in place, it starts the media recorder, sets state 4, and
        // schedules the first storage check after 5 minutes and then every 10 minutes. A failure
        // at any step, or no access, stops the suspension recording.
        if (result.success() && service.recorder != null) {
            try {
                service.recorder.recorder.start();
                service.paused = false;
                service.container().state = 4;
                service.executor.scheduleAtFixedRate(new StorageCheckTask(this), 5L, 10L, TimeUnit.MINUTES);
            } catch (Exception e) {
                SuspensionManager.getInstance().stopRecording();
                ActivityExt.toast(Res.string("m4399_record_msg_error_recording"));
                e.printStackTrace();
            }
        } else {
            SuspensionManager.getInstance().stopRecording();
        }
    }
}
