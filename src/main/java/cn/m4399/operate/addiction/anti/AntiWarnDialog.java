/*
 * Shows a warning dialog whose title, action and tip texts come from an ActivityNotice, each with
 * its own colour, line spacing and size. Links tapped in any of the three texts come back to
 * onFinished and are routed through UrlRouter, and touches are also fed to the floating button
 * controller.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.view.MotionEvent;

import cn.m4399.operate.ActivityNotice;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Acts as its own label-click listener, so all three texts share one routing path;
 * setOwnerActivity is needed because onFinished hands getOwnerActivity() to UrlRouter.
 */
class AntiWarnDialog extends CloseDialog implements AlListener<String> {
    private final ActivityNotice config;

    AntiWarnDialog(Activity activity, ActivityNotice config, AbsDialog.Builder builder) {
        super(activity, builder);
        this.config = config;
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    protected void bindExtras() {
        AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView button = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_destroy"));
        AlignTextView tip = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_tip"));

        title.setData(
                config.title,
                Res.color("m4399_ope_color_333333"),
                4.5F,
                16
        );
        button.setData(
                config.content,
                Res.color("m4399_ope_color_ffa92d"),
                4.0F,
                14
        );
        tip.setData(
                config.tips,
                Res.color("m4399_ope_color_bbbbbb"),
                3.0F,
                12
        );

        title.setOnALabelClick(this);
        button.setOnALabelClick(this);
        tip.setOnALabelClick(this);
        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ANTI);
    }

    @Override
    public void onFinished(AlResult<String> answer) {
        UrlRouter.handleUrl(getOwnerActivity(), this, answer.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events go to the floating button controller first and are then handled normally.
        ProviderHub.getInstance().getFabController().onTouch(event);
        return super.onTouchEvent(event);
    }
}
