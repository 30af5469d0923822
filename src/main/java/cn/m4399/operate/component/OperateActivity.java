package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The activity that hosts the SDK's screens: each launch names the fragment it shows, in the
 * game's orientation.
 */
public class OperateActivity extends AbsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is set before super.onCreate so the screen starts in the game's
        // orientation. Without a config, the default orientation stays.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);
    }
}
