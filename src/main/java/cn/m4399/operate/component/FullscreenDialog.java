/*
 * Base for dialogs that fill the screen with a fixed layout holding a content container and a back
 * button. Subclasses fill the container in onContainerReady and decide what back does in
 * onBackClicked.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/** @hide Abstract dialog for full screen design. */
public abstract class FullscreenDialog extends AbsDialog {

    public FullscreenDialog(Context context) {
        // Built not cancelable, so closing is left to onBackClicked.
        super(context, new Builder()
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .layout(Res.layout("m4399_ope_fullscreen_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(false));
    }

    @Override
    protected void bindContent() {
    }

    @Override
    protected final void bindExtras() {
        // The container is handed over first and the back button raised after, so it stays above
        // views the subclass adds.
        onContainerReady((FrameLayout) findViewById(Res.id("m4399_ope_id_fl_container")));

        ImageButton back = (ImageButton) findViewById(Res.id("m4399_ope_id_ibtn_back"));
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked();
            }
        });
    }

    protected abstract void onContainerReady(FrameLayout container);

    protected abstract void onBackClicked();
}
