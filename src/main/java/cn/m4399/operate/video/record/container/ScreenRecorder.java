/*
 * Records the screen to an MPEG-4 file, using a MediaRecorder fed by a VirtualDisplay created from
 * a MediaProjection. The constructor derives a target size from the real screen metrics and the
 * platform level. chooseVideoSize then fits that size to an AVC codec's limits and picks a frame
 * rate capped at 30. Callers set the output path, call start with a projection, and later call
 * stop, which releases the display and then the recorder. Microphone audio is added only when
 * RecordSettings reports voice enabled.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class ScreenRecorder {
    /**
     * Upper bound for the frame rate, and also the reference rate in the bit-rate formula in
     * start.
     */
    private static final int maxFrameRate = 30;
    /**
     * Multiplier per pixel per frame at maxFrameRate in the bit-rate formula.
     */
    private static final int bitRateFactor = 6;

    private final int[] videoSize;    // width, height, frameRate
    /**
     * Screen density in dpi, handed to createVirtualDisplay.
     */
    private final int density;
    /* package */ String outputPath;
    /* package */ MediaRecorder recorder;
    /* package */ VirtualDisplay virtualDisplay;

    public ScreenRecorder(Context context) {
        density = context.getResources().getDisplayMetrics().densityDpi;

        // Get screen info.
        DisplayMetrics absoluteDisplayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(absoluteDisplayMetrics);

        // The short side is 480 below API 28 and 720 from API 28 on,
        // the long side keeps the screen's aspect ratio.
        int defaultShortSide = Build.VERSION.SDK_INT >= 28 ? 720 : 480;
        // Example below API 28 on a 720x1280 portrait screen: width 480, and height 1280/720*480 =
        // 853.3, truncated to 853. A landscape screen swaps the roles, so the short side always
        // gets defaultShortSide.
        int width, height;
        int screenHeight = absoluteDisplayMetrics.heightPixels;
        int screenWidth = absoluteDisplayMetrics.widthPixels;
        if (screenHeight > screenWidth) {
            width = defaultShortSide;
            height = (int) ((float) screenHeight / screenWidth * defaultShortSide);
        } else {
            width = (int) ((float) screenWidth / screenHeight * defaultShortSide);
            height = defaultShortSide;
        }

        // Alignment in chooseVideoSize may shrink these further; for example, 853 becomes 852 with
        // a height alignment of 2.
        videoSize = chooseVideoSize(width, height);
    }

    ScreenRecorder setOutputPath(String output) {
        outputPath = output;
        return this;
    }

    /**
     * setOutputPath must be called first, since the path is handed to the recorder here. If
     * prepare fails, the recorder is released and an IllegalStateException is thrown without
     * creating the display.
     */
    ScreenRecorder start(MediaProjection projection) {
        // Read once per start, so a change in the settings dialog applies to the next recording,
        // not the current one.
        boolean voiceEnabled = RecordSettings.isVoiceEnabled();
        // MediaRecorder needs this order: sources, then output format, then file, size, encoders
        // and rates, then prepare. Calls made out of order throw IllegalStateException.
        recorder = new MediaRecorder();
        if (voiceEnabled) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (voiceEnabled) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Example: 720*1280*30/30*6 = 5,529,600 bps, and at 24 fps the same size gives
        // 720*1280*24/30*6 = 4,423,680. The multiplication runs before the division.
        recorder.setVideoEncodingBitRate(videoSize[0] * videoSize[1] * videoSize[2] / maxFrameRate * bitRateFactor);
        recorder.setVideoFrameRate(videoSize[2]);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            throw new IllegalStateException(e);
        }
        // Newer Android releases refuse createVirtualDisplay unless a callback is registered on
        // the projection first, and this empty callback meets that.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);

        // Depends on the prepared recorder, since getSurface is valid only after prepare.
        // AUTO_MIRROR mirrors the default display's content into that surface.
        virtualDisplay = projection.createVirtualDisplay("op-recorder",
                videoSize[0], videoSize[1], density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);

        return this;
    }

    void stop() {
        // Detaches the surface and releases the display before the recorder is stopped, so frames
        // stop flowing first. Both fields are nulled, so a second stop call does nothing.
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for example when stop follows start almost at once.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                // Keep the failed recorder so that release() below still frees it
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Walks each AVC entry the codec list reports and returns the first one whose limits accept
     * the aligned size, with that codec's top frame rate capped at maxFrameRate. If none accepts
     * it, the size is scaled down by the best-fitting codec's ratio.
     */
    private int[] chooseVideoSize(int width, int height) {
        double tailor = 0.0;
        MediaCodecInfo.VideoCapabilities information = null;

        MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : codecs.getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities r = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (r == null || r.getVideoCapabilities() == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities v = r.getVideoCapabilities();
                int maxWidth = v.getSupportedWidths().getUpper();
                int maxHeight = v.getSupportedHeights().getUpper();

                int alignedWidth = width;
                // Rounds down to the codec's alignment: 853 with alignment 2 becomes 852, and 1440
                // with alignment 16 stays 1440.
                if (width % v.getWidthAlignment() != 0) {
                    alignedWidth = width - width % v.getWidthAlignment();
                }
                int alignedHeight = height;
                if (height % v.getHeightAlignment() != 0) {
                    alignedHeight = height - height % v.getHeightAlignment();
                }

                if (maxWidth >= alignedWidth && maxHeight >= alignedHeight && v.isSizeSupported(alignedWidth, alignedHeight)) {
                    int frameRate = v.getSupportedFrameRatesFor(alignedWidth, alignedHeight).getUpper().intValue();
                    return new int[]{alignedWidth, alignedHeight, frameRate < maxFrameRate ? frameRate : maxFrameRate};
                } else {
                    // Fit ratio of this codec: with upper limits of 1920x1088 and a 1440x2880
                    // request, r1 = 1.33 and r2 = 0.378, so ratio = 0.378.
                    double r1 = (double) maxWidth / (double) width;
                    double r2 = (double) maxHeight / (double) height;
                    double ratio = Math.min(r1, r2);
                    if (ratio > tailor) {
                        // Capped at 1.0 so the fallback never enlarges the size; a later codec
                        // replaces the choice only if its ratio is larger.
                        tailor = Math.min(1.0, ratio);
                        information = v;
                    }
                }
            }
        }

        // Continuing the example gives about 544x1088 before alignment. If no AVC entry had video
        // capabilities, tailor is still 0.0 and the result is {0, 0, 30}.
        int tailoredWidth = (int) (width * tailor);
        int tailoredHeight = (int) (height * tailor);
        int rate = maxFrameRate;
        if (information != null) {
            if (tailoredWidth % information.getWidthAlignment() != 0) {
                tailoredWidth -= tailoredWidth % information.getWidthAlignment();
            }
            if (tailoredHeight % information.getHeightAlignment() != 0) {
                tailoredHeight -= tailoredHeight % information.getHeightAlignment();
            }
            // Looks up the frame rate for the aligned fallback size on the chosen codec, capped
            // the same way as the direct case.
            int frameRate = information.getSupportedFrameRatesFor(tailoredWidth, tailoredHeight)
                    .getUpper().intValue();
            rate = frameRate < maxFrameRate ? frameRate : maxFrameRate;
        }

        return new int[]{tailoredWidth, tailoredHeight, rate};
    }

}
