/*
 * Offers two video editing entry points: launchVideoEdit opens VideoEditFragment in
 * OperateActivity with the input and output paths as arguments. clipVideo trims a segment with
 * VideoClipper and reports success or failure once clipping ends, releasing the clipper first.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoEditLauncher {

    /**
     * 启动视频编辑UI
     *
     * @param input  视频源路径
     * @param output 存储路径
     */
    public static void launchVideoEdit(Activity activity, String input, String output) {
        // The fullscreen theme is used only when the compatNotchScreen option is set.
        AbsActivity.Launcher(activity, OperateActivity.class)
                .theme(AlContext.options().compatNotchScreen ?
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                        android.R.style.Theme_Black_NoTitleBar)
                .fragment(VideoEditFragment.class)
                .arg("input", input)
                .arg("output", output)
                .start();
    }

    public static void clipVideo(String input, long startMs, long durationMs,
                                 String output, final AlListener<Void> listener) {
        final VideoClipper clipper = new VideoClipper();
        // Clips durationMs starting at startMs, so a start of 2000 with a duration of 5000 keeps 2
        // s to 7 s.
        clipper.clip(input, startMs, durationMs, output, new ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float percent) {
            }

            @Override
            public void onFinished(boolean success, String out) {
                // Released on success and failure alike; start and progress callbacks are ignored
                // and a null listener is allowed.
                clipper.release();
                if (listener != null) {
                    // Only OK or BAD is reported; the output path passed back by the clipper is
                    // not forwarded.
                    listener.onFinished(success ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }
}
