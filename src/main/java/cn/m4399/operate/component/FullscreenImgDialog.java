package cn.m4399.operate.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

/**
 * Shows a picture of a web page over the whole screen; back closes it.
 */
public class FullscreenImgDialog extends FullscreenDialog {
    private final String pageUrl;
    private final String imageUrl;

    /**
     * @param pageUrl  The page that shows the picture, sent as the referer of its request.
     * @param imageUrl The picture.
     */
    public FullscreenImgDialog(Context context, String pageUrl, String imageUrl) {
        super(context);
        this.pageUrl = pageUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onContainerReady(FrameLayout container) {
        NetworkImageView imageView = new NetworkImageView(getContext());
        // FIT_CENTER over the full container shows the whole picture, centred, with its aspect
        // ratio kept.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        NetworkImageLoader loader = NetworkImageLoader.newInstance(NetworkImageLoader.NoCache).url(imageUrl);
        // Only a null page skips the header; an empty one is still sent.
        if (null != pageUrl) {
            loader.extraHeaders("Referer", pageUrl);
        }
        loader.into(imageView);
    }

    @Override
    protected void onBackClicked() {
        dismiss();
    }
}
