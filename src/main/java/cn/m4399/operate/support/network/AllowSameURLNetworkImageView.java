package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * A network image view that loads again when given the url it already shows, and whose load can
 * be cancelled.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    private NetworkImageLoader loader;
    private boolean loading;

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void loadImage(String url, NetworkImageLoader loader, NetworkImageLoader.Transformer... transformers) {
        // Kept so cancelRequest can reset the load through the same loader.
        this.loader = loader;
        // Dropping the current url first makes Volley load an equal one again.
        super.loadImage(null, loader);
        // Raised only after the reset, then cleared by any picture the real load delivers, even
        // one delivered during this call.
        loading = true;
        super.loadImage(url, loader, transformers);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A delivered picture ends the load, so that a cancel from its transformer leaves it alone.
        loading = loading && bitmap == null;
        super.setImageBitmap(bitmap);
    }

    /**
     * Cancels a load in flight and shows the default image; a delivered picture stays.
     */
    public void cancelRequest() {
        if (loader != null && loading) {
            // Lowered first, so a second cancel does nothing.
            loading = false;
            super.loadImage(null, loader);
        }
    }
}
