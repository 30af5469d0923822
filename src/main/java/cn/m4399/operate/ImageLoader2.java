/*
 * Downloads images by HTTP GET either into an in-memory bitmap cache or straight to a file.
 * fetchAndCacheBitmap decodes the bytes, scales down bitmaps of 4 MiB or more, and stores them
 * under their url, where getBitmap later finds them; downloadToFile writes the raw bytes to a
 * path. Both work inside the asynchronous response callback and ignore replies without data.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ImageLoader2 {
    /**
     * Pixel-byte threshold, 4 MiB, at which a decoded bitmap is scaled down.
     */
    private static final int MAX_BITMAP_BYTES = 4 * 1024 * 1024;
    private final NetworkImageLoader.MemoryCache memoryCache = new NetworkImageLoader.MemoryCache();

    void fetchAndCacheBitmap(final String url) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null) {
                    byte[] data = result.data().data();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    // Bytes that do not decode to an image are dropped without caching anything.
                    if (bitmap == null) {
                        return;
                    }

                    // Decoded pixel memory; e.g. 1080x1920 at 4 bytes per pixel is 4320 x 1920 =
                    // 8,294,400 bytes.
                    int size = bitmap.getRowBytes() * bitmap.getHeight();
                    if (size >= MAX_BITMAP_BYTES) {
                        DecimalFormat format = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
                        // Rounded to one decimal with US symbols so the '.' parses back; 4,194,304
                        // / 8,294,400 ≈ 0.506 becomes 0.5.
                        float ratio = Float.parseFloat(format.format((float) MAX_BITMAP_BYTES / size));
                        Matrix matrix = new Matrix();
                        // The ratio scales both sides, so memory drops by its square: 0.5 yields
                        // 540x960, about a quarter of the bytes.
                        matrix.setScale(ratio, ratio);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    memoryCache.putBitmap(url, bitmap);
                }
            }
        });
    }

    /**
     * Sees only what fetchAndCacheBitmap stored under the same url string; since that store
     * happens in a later callback, a call right after fetching may not find it yet.
     */
    Bitmap getBitmap(String url) {
        return memoryCache.get(url);
    }

    void downloadToFile(final String path, String url) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null) {
                    ImageLoader2.this.writeFile(path, result.data().data());
                }
            }
        });
    }

    private void writeFile(String path, byte[] body) {
        File f = new File(path);
        // Writes only when SdkFileIO.touchIfNeed returns true for the file; write errors are
        // printed, not rethrown.
        if (SdkFileIO.touchIfNeed(f)) {
            try {
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(body, 0, body.length);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
