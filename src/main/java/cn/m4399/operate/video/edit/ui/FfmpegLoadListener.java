/*
 * Runs after ffmpeg loads for a clip. On success it opens the clip progress dialog with
 * ClipDoneListener as its result listener; otherwise it reports BAD to the original caller.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class FfmpegLoadListener implements AlListener<Void> {
    final ClipStartListener start;

    FfmpegLoadListener(ClipStartListener start) {
        this.start = start;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            start.fragment.showClipProgress(start.clipRange, new ClipDoneListener(this));
        } else {
            start.listener.onFinished(AlResult.BAD);
        }
    }
}
