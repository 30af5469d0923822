/*
 * Hosts the recharge screen. It applies the configured orientation before the activity is created,
 * marks the pay result as pending at start, and cancels the pay manager once when the activity is
 * destroyed.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    private boolean released;

    /**
     * The released flag makes sure the pay manager is cancelled at most once for each activity
     * instance.
     */
    private void release() {
        if (!released) {
            PayManager.getInstance().cancel();
            released = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);
        // A code of -1 means no result yet, and ChannelFragment.onBackPressed shows its retain
        // dialog only while the code is still -1.
        PayManager.getInstance().getResult().setCode(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }
}
