/*
 * Web page fragment that adapts to display notches and finishes its activity when the close
 * broadcast arrives. initViews forces notch handling when isFullScreen is true, applies it, and
 * registers the receiver on the activity; onDestroy unregisters it and clears the forced notch,
 * because that setting lives in NotchAdapter rather than in this fragment.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.support.app.HtmlFragment;

/** @hide Html full screen fragment with back game feature, compatible with notch. */
public class HtmlFullScreenBackGameFragment extends HtmlFragment {

    private BroadcastReceiver backGameReceiver;

    @Override
    protected void initViews() {
        super.initViews();
        // isFullScreen returns false here; subclasses override it to force notch handling.
        NotchAdapter.setForceNotch(isFullScreen());
        NotchAdapter.applyActivity(getActivity());

        if (getActivity() != null) {
            registerBackGameReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && backGameReceiver != null) {
            getActivity().unregisterReceiver(backGameReceiver);
            // Cleared so a second onDestroy does not unregister the same receiver again.
            backGameReceiver = null;
        }

        NotchAdapter.setForceNotch(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchAdapter.supportActivity(getActivity());
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // The notch adaptation is applied again after each orientation change.
        NotchAdapter.applyActivity(getActivity());
    }

    private void registerBackGameReceiver(final Activity activity) {
        backGameReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Exceptions thrown while finishing are printed and swallowed so they do
                        // not escape onReceive.
                        try {
                            finishActivity2();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
        // The flag argument of registerReceiver exists from API 33; earlier levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(
                    backGameReceiver, UserCenterDialogs.createCloseFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(backGameReceiver, UserCenterDialogs.createCloseFilter());
        }
    }

    protected boolean isFullScreen() {
        return false;
    }
}
