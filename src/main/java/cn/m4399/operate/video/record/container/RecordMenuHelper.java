/*
 * Builds the main record menu and its entry point. showEntry sets the container to prepared and
 * shows either the first-visit help or the menu dialog. The menu shows the saved-video count and
 * the selected clip duration. It offers help, quit, a clip entrance with audio, a recording
 * entrance without audio, the video list and settings. Both entrances pass a file access check on
 * the video directory and then call RecordContainer.startFlow with showMenu set. Content is
 * rebound whenever the dialog regains focus, so values changed in other screens appear on return.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.FileAccessChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.storage.RecordInfo;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

class RecordMenuHelper {
    /**
     * Checks the help flag without consuming it, so help keeps showing on entry until one of its
     * buttons or its close icon clears the flag.
     */
    static void showEntry(Activity activity) {
        getContainer().state = RecordContainer.STATE_PREPARED;

        if (HelpDialog.isFirstEnter(false)) {
            HelpDialog.showHelp(activity);
        } else {
            RecordMenuDialog.open(activity);
        }
    }

    /**
     * The constructor casts context to Activity to set the owner, so the dialog must be built from
     * an Activity, as open does.
     */
    static class RecordMenuDialog extends AbsDialog {
        public RecordMenuDialog(Context context, Builder builder) {
            super(context, builder.layout(Res.layout("m4399_record_menu_main_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * Called before each click that opens help, the quit prompt or settings over the menu.
         */
        private void clearDim() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void bindContent() {
            ViewGroup viewRecords = findViewById(Res.id("m4399_ope_id_record_menu_my_video"));
            // Counts only records whose video file still exists.
            int n = 0;
            for (RecordInfo record : getContainer().storage.listRecords()) {
                RecordFacade.logger.v("video origin {0}", record);
                // Check the video file exists.
                if (getContainer().storage.videoExists(record)) {
                    ++n;
                }
            }

            View viewEdit = findViewById(Res.id("m4399_record_id_entrance_edit"));
            View icon = viewEdit.findViewById(Res.id("m4399_id_record_menu_entrance_iv"));
            icon.setBackgroundResource(Res.drawable("m4399_record_menu_edit"));
            TextView tvTitle = viewEdit.findViewById(Res.id("m4399_id_record_menu_entrance_tv_title"));

            // Dynamic text color
            final String colorDuration = "<font color='" + "#27c089" + "'>" +
                    RecordSettings.getSelectedDuration() + "s" + "</font>";
            // The font tag colors the selected seconds; for example, a 30 s setting inserts a
            // green "30s" into the cut title format.
            tvTitle.setText(Html.fromHtml(Res.getString(
                    Res.string("m4399_record_menu_cut_title"), colorDuration)));
            TextView tvDesc = viewEdit.findViewById(Res.id("m4399_id_record_menu_entrance_tv_desc"));
            tvDesc.setText(Res.string("m4399_record_menu_cut_desc"));

            // The my video row shows the count computed above as its suffix; the settings row
            // shows the selected duration through the set-time format string.
            setMenuItem(viewRecords, Res.string("m4399_record_menu_my_video"), String.valueOf(n));
            ViewGroup groupSettings = findViewById(Res.id("m4399_ope_id_record_menu_set"));
            setMenuItem(
                    groupSettings,
                    Res.string("m4399_record_menu_set"),
                    Res.getString(
                            Res.string("m4399_record_menu_set_time"),
                            RecordSettings.getSelectedDuration()
                    )
            );

            View viewSettings = findViewById(Res.id("m4399_ope_id_record_menu_set"));
            viewSettings.setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));

            // Adjust orientation for device rotated.
            LinearLayout entrance = findViewById(Res.id("m4399_record_id_ll_entrance"));
            entrance.setOrientation(OperateCenter.getInstance()
                    .getConfig().isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Dim is added on every bind because the help, quit and settings clicks clear it, and
            // bindContent runs again whenever the dialog regains focus.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void bindExtras() {
            setOnClick(Res.id("m4399_id_record_menu_help"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDim();
                            HelpDialog.showHelp(getOwnerActivity());
                        }
                    });

            setOnClick(Res.id("m4399_id_record_menu_quit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearDim();
                            // Quit asks for confirmation. The positive button only closes the
                            // prompt and leaves recording as it is. The negative button stops the
                            // suspension's recording and discards through the container using the
                            // current top activity, then closes both the prompt and the menu.
                            new ConfirmDialog(getOwnerActivity(),
                                    new Builder()
                                            .title(Res.string("m4399_record_menu_quit_title"))
                                            .width(Res.dimen("m4399_dialog_width_304"))
                                            .positiveButton(Res.string("m4399_record_menu_quit_btn_postive"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .negativeButton(Res.string("m4399_record_menu_quit_btn_negative"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SuspensionManager.getInstance().stopRecording();
                                                            getContainer().discard(currentActivity(), false);
                                                            dialog.dismiss();
                                                            dismiss();
                                                        }
                                                    }),
                                    Res.string("m4399_record_menu_quit_msg")) {
                                @Override
                                protected void bindExtras() {
                                    super.bindExtras();
                                    // After the base bindings, the title's top margin becomes 28
                                    // dp and the message's margins become 6 dp top and 10 dp
                                    // bottom; side margins are kept.
                                    TextView title = findViewById(Res.id("m4399_id_tv_dialog_title"));
                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
                                    lp.setMargins(lp.leftMargin, Res.dip2px(28),
                                            lp.rightMargin, lp.bottomMargin);
                                    title.setLayoutParams(lp);

                                    TextView msg = findViewById(Res.id("m4399_component_tv_message"));
                                    lp = (LinearLayout.LayoutParams) msg.getLayoutParams();
                                    lp.setMargins(lp.leftMargin, Res.dip2px(6),
                                            lp.rightMargin, Res.dip2px(10));
                                    msg.setLayoutParams(lp);
                                }
                            }.show();
                        }
                    });

            setOnClick(Res.id("m4399_record_id_entrance_edit"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clip entrance: once directory access is granted, it starts the flow
                            // with audio requested, reports event 64 and closes the menu. On
                            // failure the menu stays open.
                            new FileAccessChecker().check(getOwnerActivity(),
                                    getContainer().storage.ensureVideoDir(), new AlListener<Void>() {
                                        @Override
                                        public void onFinished(AlResult<Void> result) {
                                            if (result.success()) {
                                                // Start by permission checking.
                                                getContainer().startFlow(currentActivity(),
                                                        true, true);
                                                // For statistics.
                                                ClickEventReporter.reportEvent(64);
                                                dismiss();
                                            }
                                        }
                                    });
                        }
                    });

            setOnClick(Res.id("m4399_record_id_entrance_recording"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recording entrance: works like the clip entrance but without audio
                            // and reports event 78; startFlow with showMenu true sets the same
                            // ready state.
                            new FileAccessChecker().check(getOwnerActivity(),
                                    getContainer().storage.ensureVideoDir(), new AlListener<Void>() {
                                        @Override
                                        public void onFinished(AlResult<Void> result) {
                                            if (result.success()) {
                                                getContainer().state = RecordContainer.STATE_READY;
                                                // Start by permission checking.
                                                getContainer().startFlow(currentActivity(),
                                                        false, true);
                                                // For statistics.
                                                ClickEventReporter.reportEvent(78);
                                                dismiss();
                                            }
                                        }
                                    });
                        }
                    });

            setOnClick(Res.id("m4399_ope_id_record_menu_my_video"),
                    new View.OnClickListener() {
                        // Time of this listener's previous click; it starts at 0, so the first
                        // click passes.
                        private long lastClickTime;

                        @Override
                        public void onClick(View v) {
                            long now = SystemClock.elapsedRealtime();
                            // Any tap within 500 ms of the previous tap is ignored, and every tap
                            // updates lastClickTime. Example: taps at t, t+400 and t+800 open the
                            // list only once, since each later tap is 400 ms after the one before.
                            if (now - lastClickTime > 500) {
                                AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                                        .fragment(MyVideoFragment.class)
                                        .start();
                            }
                            lastClickTime = now;
                        }
                    });

            setOnClick(Res.id("m4399_ope_id_record_menu_set"),
                    new View.OnClickListener() {
                        private long lastClickTime;

                        @Override
                        public void onClick(View v) {
                            long now = SystemClock.elapsedRealtime();
                            // Uses the same 500 ms debounce as the video list; settings opens over
                            // the menu, so the dim is cleared first.
                            if (now - lastClickTime > 500) {
                                clearDim();
                                RecordSettings.showSettings(getOwnerActivity());
                            }
                            lastClickTime = now;
                        }
                    });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Sets the window's own attributes back on it. When focus returns, it rebinds content
            // so the video count and duration reflect changes made in the video list or settings.
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                window.setAttributes(lp);
            }

            if (hasFocus) {
                bindContent();
            }
        }

        /**
         * Creates and shows a new menu dialog with a default builder on each call.
         */
        static void open(Activity activity) {
            new RecordMenuDialog(activity, new Builder()).show();
        }

        /**
         * Fills a menu row: the label comes from resId, value appears as a visible suffix, and the
         * arrow is made visible. The row layout must contain all three ids.
         */
        private void setMenuItem(ViewGroup item, int resId, String value) {
            TextView key = item.findViewById(Res.id("m4399_record_id_menu_item_tv"));
            key.setText(resId);

            TextView suffix = item.findViewById(Res.id("m4399_record_id_menu_prompt"));
            suffix.setVisibility(View.VISIBLE);
            suffix.setText(value);

            View arrow = item.findViewById(Res.id("m4399_record_id_menu_arrow"));
            arrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Top activity from ProviderHub; click handlers use it instead of the owner activity, so flows
     * start in whichever activity is now in front.
     */
    private static Activity currentActivity() {
        return ProviderHub.getInstance().getActivity();
    }

    private static RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }
}
