/*
 * Collects ffmpeg command-line arguments in call order and hands them out as an array for an
 * ffmpeg runner. Each fluent method appends its flag and value and returns the same builder, so
 * calls can be chained. clear lets one instance be reused for another command.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {
    /**
     * Arguments stay in insertion order, and ffmpeg applies options written before an -i to that
     * input. Calls such as startTime or inputFormat therefore go before input when they are meant
     * for the input.
     */
    private final List<String> cmds = new ArrayList<>();

    private String toStringTime(long time) {
        // Renders times as milliseconds with an "ms" suffix, for example 1500 becomes "1500ms".
        return String.format("%sms", time);
    }

    public FfmpegCommand size(int width, int height) {
        cmds.add("-s");
        // A size of 1280 by 720 becomes the two entries "-s" and "1280x720".
        cmds.add(String.format("%sx%s", width, height));
        return this;
    }

    public FfmpegCommand startTime(long millis) {
        cmds.add("-ss");
        cmds.add(toStringTime(millis));
        return this;
    }

    public FfmpegCommand inputFormat(String fmt) {
        cmds.add("-f");
        cmds.add(fmt);
        return this;
    }

    public FfmpegCommand input(String path) {
        cmds.add("-i");
        cmds.add(path);
        return this;
    }

    /**
     * Appends one token unchanged, exactly as addArg does.
     */
    public FfmpegCommand rawArg(String arg) {
        cmds.add(arg);
        return this;
    }

    public FfmpegCommand videoCodec(String codec) {
        cmds.add("-vcodec");
        cmds.add(codec);
        return this;
    }

    public FfmpegCommand videoSync(String codec) {
        cmds.add("-vsync");
        cmds.add(codec);
        return this;
    }

    public FfmpegCommand audioCodec(String codec) {
        cmds.add("-acodec");
        cmds.add(codec);
        return this;
    }

    public FfmpegCommand duration(long millis) {
        cmds.add("-t");
        cmds.add(toStringTime(millis));
        return this;
    }

    public FfmpegCommand overwrite() {
        cmds.add("-y");
        return this;
    }

    public void clear() {
        cmds.clear();
    }

    public FfmpegCommand forceKeyFrames(String arg) {
        cmds.add("-force_key_frames");
        cmds.add(arg);
        return this;
    }

    public FfmpegCommand frameRate(float fps) {
        cmds.add("-r");
        // Float.toString keeps the decimal, so 30f is written as "30.0".
        cmds.add(Float.toString(fps));
        return this;
    }

    public FfmpegCommand threads(int count) {
        cmds.add("-threads");
        cmds.add(Integer.toString(count));
        return this;
    }

    public FfmpegCommand addArg(String arg) {
        cmds.add(arg);
        return this;
    }

    public String[] toArray() {
        // Returns a fresh array, so later calls on the builder do not change what was already
        // handed out.
        return cmds.toArray(new String[0]);
    }
}
