package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.WebViewLifecycleBinder;
import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Play videos in full screen. Only one video is allowed to play at the same time.
 */
public class FullscreenVideo {
    /**
     * Static state: only one pending video and one fragment exist at a time, and both are cleared
     * in onDestroy.
     */
    private static PendingVideo pendingVideo;
    private static FullscreenVideoFragment fragment;

    private static class PendingVideo {
        final WebViewLifecycleBinder source;
        final View view;
        final AlListener<Void> callback;

        public PendingVideo(WebViewLifecycleBinder source,
                            View view,
                            AlListener<Void> callback) {
            this.source = source;
            this.view = view;
            this.callback = callback;
        }
    }

    public static class FullscreenVideoFragment extends AbsFragment {
        private FullscreenDialog dialog;

        public FullscreenVideoFragment() {
            // The constructor records itself so dismissFragment and show can find the live
            // instance.
            fragment = this;
        }

        @Override
        protected int getLayoutId() {
            return Res.layout("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Dismissing the dialog alone would leave the host activity open.
            finishActivity2();
        }

        @Override
        protected void initViews() {
            showDialog();
        }

        public void showDialog() {
            dialog = new FullscreenDialog(nonNullActivity()) {
                @Override
                protected void onContainerReady(FrameLayout container) {
                    if (pendingVideo != null) {
                        // The video view joins this container; if it already has a parent, addView
                        // throws.
                        container.addView(pendingVideo.view);
                    }
                }

                @Override
                protected void onBackClicked() {
                    if (pendingVideo != null) {
                        pendingVideo.callback.onFinished(AlResult.OK);
                    }
                }
            };
            dialog.show();
        }

        @Override
        public boolean onBackPressed() {
            if (pendingVideo != null) {
                pendingVideo.callback.onFinished(AlResult.OK);
            }
            // Back press is always consumed; the caller's callback decides when to close.
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pendingVideo != null) {
                // The binder tracks this activity while the video shows and stops in onDestroy.
                pendingVideo.source.track(nonNullActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (pendingVideo != null) {
                pendingVideo.source.untrack(nonNullActivity());
            }
            // Cleared even without a pending video, so a later show can start again.
            pendingVideo = null;
            fragment = null;
        }
    }

    /**
     * Dismiss the fullscreen fragment if it is showing.
     */
    public static void dismissFragment() {
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Show video playing view with these params introduced.
     *
     * @param activity    Hosted activity
     * @param binder      Lifecycle binder tracking the hosting activity
     * @param videoLayout Customized video layout
     * @param toggle      Notified when the video view is closed
     */
    public static void show(final Activity activity,
                             final WebViewLifecycleBinder binder,
                             final View videoLayout,
                             final AlListener<Void> toggle) {
        // A fragment that is not null means a video is already showing; the new request is
        // dropped.
        if (fragment != null) {
            // Not null must be already showing a video.
            return;
        }

        // Stored before launch because the fragment reads it from static state during creation.
        pendingVideo = new PendingVideo(binder, videoLayout, toggle);
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(FullscreenVideoFragment.class).start();
    }
}
