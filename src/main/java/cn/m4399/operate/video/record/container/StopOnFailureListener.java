/*
 * Turns a failed periodic storage check into a service stop, setting storageFailed first so
 * onDestroy knows the reason.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class StopOnFailureListener implements AlListener<Void> {
    final StorageCheckTask task;

    StopOnFailureListener(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // A successful check changes nothing, and the schedule keeps running.
        if (!result.success()) {
            // onDestroy will show the storage dialog.
            task.starter.service.storageFailed = true;
            task.starter.service.stopSelf();
        }
    }
}
