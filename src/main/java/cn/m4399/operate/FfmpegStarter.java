/*
 * Contract for starting ffmpeg from a Context, reporting the outcome through BooleanCallback.
 */
package cn.m4399.operate;

import android.content.Context;

public interface FfmpegStarter {
    void start(Context context, BooleanCallback cb);
}
