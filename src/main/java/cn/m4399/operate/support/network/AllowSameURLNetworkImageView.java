package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A network image view that loads again when given the url it already shows, and whose load can
 * be cancelled.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    private NetworkImageLoader loader;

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
        this.loader = loader;
        // Dropping the current url first makes Volley load an equal one again.
        cancelRequest();
        super.loadImage(url, loader, transformers);
    }

    /**
     * Cancels a load in flight and shows the default image.
     */
    public void cancelRequest() {
        if (loader != null) {
            super.loadImage(null, loader);
        }
    }
}
