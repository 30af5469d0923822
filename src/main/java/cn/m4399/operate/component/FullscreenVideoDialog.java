/*
 * A fullscreen dialog that streams a video from a URL in a VideoView with media controls, and
 * starts playback as soon as its container is ready. pausePlayback and resumePlayback let a caller
 * stop the video and then carry on from the saved position.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video over the whole screen; back closes it.
 */
public class FullscreenVideoDialog extends FullscreenDialog {
    private final String videoUrl;
    /**
     * Null until onContainerReady runs, so pause and resume do nothing before then.
     */
    private VideoView videoView;
    /**
     * Playback position in milliseconds, saved on pause. It is 0 until the first pause, so
     * resuming without a pause seeks to the start.
     */
    private int position;

    public FullscreenVideoDialog(Context context, String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    @Override
    protected void onContainerReady(FrameLayout container) {
        videoView = new VideoView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(videoView, params);

        MediaController controller = new MediaController(getContext());
        // Anchoring the controller to the video makes its controls appear over the video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
    }

    @Override
    protected void onBackClicked() {
        dismiss();
    }

    /**
     * Keeps the position, so that {@link #resumePlayback()} goes on from there.
     */
    public void pausePlayback() {
        if (null != videoView) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    public void resumePlayback() {
        if (null != videoView) {
            videoView.seekTo(position);
            videoView.start();
        }
    }
}
