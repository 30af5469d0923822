/*
 * Shows the recording help dialog and tracks, per user id, whether the user has seen it yet. The
 * positive button and the close icon behave alike: each dismisses the dialog and consumes the
 * first-enter flag. Each then opens the record menu only if that flag was still set, so the menu
 * follows help on the first visit but not when help is reopened from the menu.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkPreference;

class HelpDialog extends ActionDialog {
    public HelpDialog(final Activity activity, Builder builder) {
        super(activity, builder.layout(Res.layout("m4399_record_help_dialog")));
        setOwnerActivity(activity);
    }

    static void showHelp(final Activity attached) {
        Builder builder = new Builder().title(Res.string("m4399_record_menu_introduce_title"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .positiveButton(Res.string("m4399_record_menu_introduce_btn"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isFirstEnter(true)) {
                                    RecordMenuHelper.RecordMenuDialog.open(attached);
                                }
                            }
                        });
        new HelpDialog(attached, builder).show();
    }

    /**
     * Reads the per-user flag, which defaults to true when it was never stored. When flag is true
     * it also clears the stored value, yet still returns the value it read. Example: for a fresh
     * uid, isFirstEnter(false) gives true, isFirstEnter(true) gives true again, and every later
     * call gives false.
     */
    static boolean isFirstEnter(boolean flag) {
        String key = "key_first_enter_" + ProviderHub.getInstance().getUserModel().uid;
        // Default as first time for true.
        boolean isEnter = SdkPreference.get(key, true);
        if (isEnter && flag) {
            SdkPreference.set(key, false);
        }

        return isEnter;
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (isFirstEnter(true)) {
                    RecordMenuHelper.RecordMenuDialog.open(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void bindExtras() {
        int height;
        ScrollView scroll = findViewById(Res.id("m4399_record_help_scroll"));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scroll.getLayoutParams();

        // Only portrait mode caps the scroll area at 154 dp; in landscape the layout height stays
        // as it is and the same params are set back.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            height = 154;
            lp.height = Res.dip2px(height);
        }

        scroll.setLayoutParams(lp);
    }
}
