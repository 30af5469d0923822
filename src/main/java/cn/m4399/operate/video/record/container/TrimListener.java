/*
 * Finishes a trim. On success it deletes the untrimmed source and generates a thumbnail for the
 * output, with 2 as the second argument. On failure nothing is done and the source remains.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.persist.SdkFileIO;

class TrimListener implements AlListener<Void> {
    final TrimTask task;

    TrimListener(TrimTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            // Save the video, trimmed.
            SdkFileIO.rm(task.path);
            task.container.storage.generateThumbnail(task.outputPath, 2);
        }
    }
}
