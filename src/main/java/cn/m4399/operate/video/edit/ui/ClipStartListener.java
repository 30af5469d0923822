/*
 * Runs after the storage check for a clip. When the check succeeds it loads ffmpeg and continues
 * with FfmpegLoadListener; otherwise it reports BAD and the clip stops. It carries the fragment,
 * range and caller's listener for the later steps.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ClipStartListener implements AlListener<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRange clipRange;
    final AlListener listener;

    ClipStartListener(VideoEditFragment fragment, VideoEditFragment.ClipRange clipRange, AlListener listener) {
        this.fragment = fragment;
        this.clipRange = clipRange;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            fragment.ffmpegLoader.load(false, new FfmpegLoadListener(this));
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }
}
