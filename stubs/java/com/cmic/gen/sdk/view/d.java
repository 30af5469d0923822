package com.cmic.gen.sdk.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the China Mobile one-key login SDK's clause dialog that UiHelper opens from a
 * clause link; the code only shows it.
 */
public class d extends Dialog {
    public d(Context context) {
        super(context);
    }
}
