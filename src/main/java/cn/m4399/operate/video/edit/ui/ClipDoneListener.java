/*
 * This is the last step of the clip listener chain. On success it stores the clipped range as the
 * fragment's last clip. In every case it then passes the result to the listener that started the
 * clip.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ClipDoneListener implements AlListener<Void> {
    final FfmpegLoadListener loadListener;

    ClipDoneListener(FfmpegLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            // Remember the clipped range so the same range isn't clipped again
            loadListener.start.fragment.lastClip = loadListener.start.clipRange;
        }
        loadListener.start.listener.onFinished(result);
    }
}
