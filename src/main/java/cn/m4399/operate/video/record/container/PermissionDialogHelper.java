/*
 * Guides the user to grant recording permissions. The first time for each user id, it shows an
 * explanatory dialog listing the audio and video permission items, and that dialog's button opens
 * the permission page. On later calls it opens that page directly. The page is an OperateActivity
 * hosting PermissionFragment with a translucent theme, started after the user center close
 * broadcast is sent.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * 引导打开权限弹窗
 */
class PermissionDialogHelper {
    /**
     * Each row holds a title string resource, a description string resource and an icon drawable
     * resource, in the index order that addItem reads them.
     */
    static final int[][] PERMISSION_ITEMS = new int[][] {
            {
                    Res.string("m4399_record_permission_audio_title"),
                    Res.string("m4399_record_permission_audio_desc"),
                    Res.drawable("m4399_record_permission_audio")
            },
            {
                    Res.string("m4399_record_permission_video_title"),
                    Res.string("m4399_record_permission_video_desc"),
                    Res.drawable("m4399_record_permission_video")
            }
    };

    /**
     * 在“设置”中设置 录制权限弹窗
     */
    void show(Activity attached) {
        if (isFirstEnterPermission()) {
            SetPermissionDialog dialog = new SetPermissionDialog(attached);
            dialog.show();
        } else {
            openSettings(attached);
        }
    }

    // Opens the permission page.
    private void openSettings(Activity attached) {
        UserCenterDialogs.sendCloseBroadcast(attached);

        Intent intent = new Intent(attached, OperateActivity.class);
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME",
                Res.style("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        attached.startActivity(intent);
    }

    /**
     * Inflates one permission row and attaches it to the container before binding it. It fills the
     * row from arr, shaped like a PERMISSION_ITEMS row: arr[0] is the title, arr[1] the
     * description, arr[2] the icon. It returns the attached view; the dialog passes false, so its
     * rows are display-only.
     */
    View addItem(LinearLayout container, int[] arr, boolean isClickable) {
        final View item = AlContext.inflate(Res.layout("m4399_record_permission_item"));
        container.addView(item);

        final TextView title = item.findViewById(Res.id("m4399_record_id_micro_title"));
        title.setText(arr[0]);
        final TextView desc = item.findViewById(Res.id("m4399_record_id_micro_desc"));
        desc.setText(arr[1]);
        final ImageView icon = item.findViewById(Res.id("m4399_record_permission_iv_icon"));
        icon.setImageResource(arr[2]);

        item.setClickable(isClickable);
        return item;
    }

    /**
     * Unlike HelpDialog.isFirstEnter, this always clears the per-user flag on read. The
     * explanatory dialog therefore appears once per user id, and every later show goes straight to
     * the permission page.
     */
    private boolean isFirstEnterPermission() {
        final String key = "key_first_enter_permission_" + ProviderHub.getInstance().getUserModel().uid;
        // Default true for start value for first.
        boolean isFirst = SdkPreference.get(key, true);
        if (isFirst) {
            SdkPreference.set(key, false);
        }

        return isFirst;
    }

    /**
     * Explanatory dialog shown on the first permission request; its positive button dismisses it
     * and then opens the permission page.
     */
    private class SetPermissionDialog extends ActionDialog {
        SetPermissionDialog(Activity attached) {
            super(attached, new AbsDialog.Builder()
                    .title(Res.string("m4399_record_permission_open_title"))
                    .width(Res.dimen("m4399_ope_dialog_width_304"))
                    .layout(Res.layout("m4399_record_permission_set_dialog"))
                    .positiveButton(Res.string("m4399_record_suspension_pop_known"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openSettings(attached);
                                }
                            }));
        }

        @Override
        protected void bindExtras() {
            LinearLayout container = findViewById(Res.id("m4399_record_permission_item"));
            for (int[] item : PERMISSION_ITEMS) {
                addItem(container, item, false);
            }

            // Closing the dialog goes back to the record menu.
            setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // showEntry also sets the container state to prepared, so a later startFlow
                    // call with showMenu false will not pass its state check.
                    RecordMenuHelper.showEntry(ProviderHub.getInstance().getActivity());
                }
            });
        }
    }
}
