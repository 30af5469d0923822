package cn.m4399.operate;

/**
 * Cuts a part out of a video with ffmpeg. One clip runs at a time: a new clip, or release, stops
 * the one before.
 */
public class VideoClipper {
    private ClipTask task;

    /**
     * Writes the durationMs milliseconds of input that start at startMs into output.
     */
    public ClipTask clip(String input, long startMs, long durationMs, String output,
                         ProgressListener listener) {
        // Any running clip is cancelled first, not waited for, so the field only ever holds the
        // newest task.
        release();
        String[] args = new FfmpegCommand()
                .startTime(startMs)
                .input(input)
                .duration(durationMs)
                .overwrite()
                .addArg(output)
                .toArray();
        task = new ClipTask(args, durationMs, output, listener);
        // Each clip runs on its own thread, which release cancels but does not join.
        new Thread(task, "VideoClipper").start();
        return task;
    }

    public void release() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
