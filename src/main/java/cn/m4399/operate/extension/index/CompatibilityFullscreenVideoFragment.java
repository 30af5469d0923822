/*
 * Hosts a full-screen video dialog inside a fragment for a video URL passed in the arguments.
 * Pausing and resuming the fragment pauses and resumes playback. Closing the dialog finishes the
 * hosting activity and broadcasts RECOVER_VIDEO_ACTION.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;

public class CompatibilityFullscreenVideoFragment extends AbsFragment {
    /**
     * Argument key for the video URL read in isStateValid.
     */
    public static final String KEY_VIDEO_URL = "VIDEO_URL";
    private FullscreenVideoDialog videoDialog;
    private String videoUrl;

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean isStateValid() {
        final Bundle args = getArguments();
        if (args != null) {
            // Missing arguments make the state invalid; a bundle without the key yields an empty
            // URL but still counts as valid.
            videoUrl = args.getString(KEY_VIDEO_URL, "");
            return true;
        }
        return false;
    }

    @Override
    protected void initViews() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Overriding dismiss ties the dialog's closing to finishing the hosting activity.
            videoDialog = new FullscreenVideoDialog(activity, videoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    finishActivity2();
                    // Broadcast after finishing, so RECOVER_VIDEO_ACTION receivers run once the
                    // video screen has gone.
                    activity.getApplication().sendBroadcast(new Intent(UserCenterDialog.RECOVER_VIDEO_ACTION));
                }
            };
        }
        videoDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog exists only after initViews, so lifecycle calls before that skip playback
        // control.
        if (videoDialog != null) {
            videoDialog.pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoDialog != null) {
            videoDialog.resumePlayback();
        }
    }
}
