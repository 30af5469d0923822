/*
 * Periodic job on the service's executor that re-checks video directory access and stops recording
 * through StopOnFailureListener when the check fails.
 */
package cn.m4399.operate.video.record.container;

class StorageCheckTask implements Runnable {
    final StartRecordListener starter;

    StorageCheckTask(StartRecordListener starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        starter.service.checkStorage(starter.checker, new StopOnFailureListener(this));
    }
}
