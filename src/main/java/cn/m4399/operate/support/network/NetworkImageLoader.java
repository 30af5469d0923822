/*
 * Extends Volley's ImageLoader with builder-style settings for an image load: url, placeholder and
 * error resource ids, extra headers, transformers and an error listener, which into applies to a
 * view. The cache mode fixes the in-memory cache, LRU or none, when the loader is created, and on
 * each request decides whether Volley's response cache is used. Requests carry a copy of the extra
 * headers and send success and errors through this loader's callbacks. defaultLoader hands out one
 * shared instance, so builder settings made on it stay for later callers.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader extends ImageLoader {

    /**
     * Modes: 0 uses no cache, 1 only Volley's response cache, 2 only memory, and 3 both.
     */
    public static final int NoCache = 0;
    public static final int DiskCache = 1;
    public static final int MemoryCache = 2;
    public static final int DoubleCache = 3;

    public interface ImageCache extends ImageLoader.ImageCache {
    }

    public interface Transformer {
        Drawable transform(BitmapDrawable drawable);
    }

    public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {
        /**
         * The limit is in bytes, 8 * 1024 * 1024 = 8388608; LruCache evicts the least recently
         * used bitmaps once the total goes past it.
         */
        private static final int MAX_CACHE_SIZE = 8 * 1024 * 1024; // 8M

        public MemoryCache() {
            super(MAX_CACHE_SIZE);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // For example, a 100 x 100 ARGB_8888 bitmap has 400 row bytes, which times a height of
            // 100 is 40000 bytes.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * Used for modes 0 and 1: every lookup misses and puts are dropped, so every load goes to the
     * request queue.
     */
    static class NoOpImageCache implements ImageCache {
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    }

    private String url;
    private Transformer[] transformers;
    private Map<String, String> extraHeaders;
    static NetworkImageLoader defaultInstance;

    private int cacheMode;
    private int defaultImageResId;
    private int errorImageResId;
    private AlListener<Void> errorListener;

    public static NetworkImageLoader defaultLoader() {
        if (defaultInstance == null) {
            // MemoryCache here resolves to the int constant 2, because a variable name wins over
            // the nested class name in an expression; this gives the LRU memory cache and no
            // Volley response cache.
            defaultInstance = newInstance(MemoryCache);
        }
        return defaultInstance;
    }

    public static NetworkImageLoader newInstance(int cacheMode) {
        ImageCache cache;
        // Any value other than 0 or 1, including an unknown one such as 7, gets the memory cache.
        switch (cacheMode) {
            case NoCache:
            case DiskCache:
                cache = new NoOpImageCache();
                break;
            default:
                cache = new MemoryCache();
        }
        // NetworkContext.queue is read now, so NetworkContext.init must run before the first
        // loader is built.
        NetworkImageLoader imageLoader = new NetworkImageLoader(NetworkContext.queue, cache);
        imageLoader.cacheMode = cacheMode;
        return imageLoader;
    }

    private NetworkImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public NetworkImageLoader defaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        return this;
    }

    public NetworkImageLoader errorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    public NetworkImageLoader extraHeaders(String key, String value) {
        if (this.extraHeaders == null) {
            this.extraHeaders = new HashMap<>();
        }
        this.extraHeaders.put(key, value);
        return this;
    }

    public void into(NetworkImageView networkImageView) {
        // A res id of 0 counts as unset, and the view keeps whatever id it already had.
        if (defaultImageResId != 0) {
            networkImageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            networkImageView.setErrorImageResId(errorImageResId);
        }
        networkImageView.loadImage(url, this, transformers);
    }

    @Override
    protected com.android.volley.Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight
            , ImageView.ScaleType scaleType, final String cacheKey) {
        // Replace default Volley listener with our ImageLoader listener. So we can easily track error
        // when loading image.
        com.android.volley.Response.Listener<Bitmap> listener = new com.android.volley.Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };

        ImageRequest imageRequest = new ImageRequest(requestUrl, listener, maxWidth, maxHeight,
                scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns a fresh copy each time Volley asks, so the request can't change the
                // loader's map, and an empty map when no headers were set.
                return extraHeaders != null ? new HashMap<>(extraHeaders) : new HashMap<String, String>();
            }
        };
        // DiskCache (1) and DoubleCache (3) give true; modes 0 and 2 give false.
        imageRequest.setShouldCache(cacheMode == DiskCache || cacheMode == DoubleCache);
        return imageRequest;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        // super runs first, so Volley's own error delivery finishes before the listener is called;
        // the listener is not given the VolleyError.
        super.onGetImageError(cacheKey, error);
        if (errorListener != null) {
            errorListener.onFinished(AlResult.OK);
        }
    }

    public NetworkImageLoader setOnGetImageErrorListener(AlListener<Void> errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public NetworkImageLoader transformer(Transformer... transformers) {
        this.transformers = transformers;
        return this;
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Takes the same steps as the other into overload.
     */
    public void into(AllowSameURLNetworkImageView networkImageView) {
        if (defaultImageResId != 0) {
            networkImageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            networkImageView.setErrorImageResId(errorImageResId);
        }
        networkImageView.loadImage(url, this, transformers);
    }
}
