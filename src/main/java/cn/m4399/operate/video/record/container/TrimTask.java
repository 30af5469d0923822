/*
 * Runnable carrying one clip request, scheduled by RecordContainer.scheduleTrim. When run, it asks
 * VideoEditLauncher to clip durationMs milliseconds starting at startMs from path into outputPath,
 * and passes a TrimListener bound to itself to receive the result.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoEditLauncher;

class TrimTask implements Runnable {
    final RecordContainer container;
    final String path;
    final long startMs;
    final long durationMs;
    final String outputPath;

    TrimTask(RecordContainer container,
             String path,
             long startPosition,
             long durationMs,
             String pathTrimmed) {
        this.container = container;
        this.path = path;
        this.startMs = startPosition;
        this.durationMs = durationMs;
        this.outputPath = pathTrimmed;
    }

    @Override
    public void run() {
        VideoEditLauncher.clipVideo(path, startMs, durationMs, outputPath, new TrimListener(this));
    }
}
