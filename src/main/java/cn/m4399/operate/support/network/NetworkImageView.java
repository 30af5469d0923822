/*
 * Extends Volley's NetworkImageView so each delivered bitmap passes through stored transformers
 * before it is shown. loadImage, called from NetworkImageLoader, and setImageUrl both store the
 * transformers before handing the url to Volley, and setImageBitmap reads them when the bitmap
 * arrives.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.support.AlContext;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private NetworkImageLoader.Transformer[] transformers;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Transformers are stored before setImageUrl, which delivers a cached bitmap synchronously.
     */
    void loadImage(String url, NetworkImageLoader loader, NetworkImageLoader.Transformer... transformers) {
        // Store the actual transformers
        this.transformers = transformers;
        super.setImageUrl(url, loader);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        boolean transformed = false;
        // A null bitmap, or no transformers at all, goes straight to the plain bitmap path.
        if (bitmap != null && transformers != null) {
            Drawable drawable = null;
            for (NetworkImageLoader.Transformer transformer : transformers) {
                // Each transformer gets the original bitmap; the last result is used
                drawable = transformer.transform(new BitmapDrawable(bitmap));
            }
            // With an empty transformer array, or a last transformer that returns null, the
            // drawable stays null and the plain bitmap is shown, even if an earlier transformer
            // returned a drawable.
            if (drawable != null) {
                super.setImageDrawable(drawable);
                transformed = true;
            }
        }
        if (!transformed) {
            super.setImageBitmap(bitmap);
        }
    }

    /**
     * Loads the url with the image loader from {@link AlContext#imageLoader()}.
     */
    public void setImageUrl(String url, NetworkImageLoader.Transformer... transformers) {
        this.transformers = transformers;
        // This overload uses the shared loader from AlContext, and the transformers passed here
        // replace any stored earlier.
        super.setImageUrl(url, AlContext.imageLoader());
    }
}
