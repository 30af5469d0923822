// Stand-in for a dialog class of the China Mobile one-key login SDK (outside code, not available
// here): the clause dialog that UiHelper shows when a clause link is tapped.
package com.cmic.gen.sdk.view;

import android.app.Dialog;
import android.content.Context;

public class d extends Dialog {
    public d(Context context) {
        super(context);
    }
}
