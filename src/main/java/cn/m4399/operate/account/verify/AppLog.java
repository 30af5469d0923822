/*
 * Static bitmap helpers that scale a captcha image to a given height and round its corners. Each
 * one returns its source unchanged when there is nothing to do.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap helpers for the captcha images.
 */
final class AppLog {
    private AppLog() {
    }

    /**
     * Keeps the aspect ratio; a null bitmap or a height not above 0 gives the source back.
     */
    static Bitmap scaleToHeight(Bitmap src, int height) {
        if (src == null || height <= 0 || src.getHeight() == height) {
            return src;
        }
        // The width keeps the ratio and is at least 1 pixel. For example, a 300x150 source scaled
        // to height 100 gives width round(300*100/150) = 200.
        int width = Math.max(1, Math.round(src.getWidth() * (float) height / src.getHeight()));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    static Bitmap roundCorners(Bitmap src, int radius) {
        if (src == null || radius <= 0) {
            return src;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader paints the source only inside the rounded rectangle, so the corners
        // stay transparent in the ARGB_8888 result.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }
}
