/*
 * Chainable options: each setter returns this, and of the two values only enabled can be read back
 * here.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Options of the one-key login's init.
 */
public class OperateOptions {
    private boolean enabled;
    private Context context;

    public OperateOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OperateOptions setContext(Context context) {
        this.context = context;
        return this;
    }
}
