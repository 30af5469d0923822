package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.support.app.AbsFragment;

/** @hide Abstract layout fragment for full screen design, compatible with notch. */
public abstract class AbsFullScreenFragment extends AbsFragment {

    /**
     * Notch handling runs after the base view setup, so it applies to an activity whose content
     * already exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NotchAdapter.supportActivity(getActivity());
    }
}
