/*
 * Process-wide singleton that owns the floating recording control. showSuspension builds a
 * SuspensionView, turns it into a SuspensionWindow and shows it together with a BubbleTip.
 * stopSuspension tears both down and restores the floating button. While a control exists, the
 * manager is the window's listener and observes ProviderHub, so an account change stops recording.
 * onFailed maps the action codes from SuspensionView.save and its timer to recorder calls and
 * dialogs. controller and bubbleTip are set together, and bubbleTip is only used behind a non-null
 * controller.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

public class SuspensionManager implements SuspensionWindow.Listener, Observer {
    /**
     * Action codes carried in the results that SuspensionView.save produces and that onFailed
     * switches on; ACTION_INTERRUPT instead comes from SuspensionView's timer.
     */
    static final int ACTION_STOP = 1;
    static final int ACTION_SHOW_CLIP = 2;
    static final int ACTION_CONFIRM_SAVE = 3;
    static final int ACTION_CANCEL = 4;
    static final int ACTION_INTERRUPT = 5;

    private static final SuspensionManager INSTANCE = new SuspensionManager();

    private SuspensionWindow controller;
    // Bubble tip shown the first time per user.
    private BubbleTip bubbleTip;

    /**
     * The user center is closed and the record-source fab hidden even when the window is already
     * attached. Only when it is not attached does this show the tip (clip mode only), register as
     * listener and show the window.
     */
    private void startSuspension(boolean isClip) {
        UserCenterDialogs.sendCloseBroadcast(ProviderHub.getInstance().getActivity());
        ProviderHub.getInstance().getFabController().
                hideFab(FabController.ShowSource.RECORD);
        if (controller.isAttached()) {
            return;
        }
        if (isClip) {
            bubbleTip.showTip();
        }
        controller.setListener(this);
        controller.show();
    }

    /**
     * The fab is restored even when no control exists. If one does, the listener is cleared first,
     * then window and tip are hidden and the observer removed. controller is left null, so the
     * next showSuspension builds a new control.
     */
    private void stopSuspension() {
        ProviderHub.getInstance().getFabController().
                showFab(FabController.ShowSource.RECORD);
        if (controller != null) {
            controller.setListener(null);
            controller.hide();
            bubbleTip.hide();
            controller = null;
            ProviderHub.getInstance().removeObserver(this);
        }
    }

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * With no control and a valid activity, this builds a fresh view, window and tip and starts
     * observing ProviderHub. With a control already present, clip mode restarts its rotation and
     * record mode resets its recording instead of building anew.
     */
    public void showSuspension(boolean isClip) {
        if (controller == null) {
            Activity activity = ProviderHub.getInstance().getActivity();
            if (AlChecker.isActivityValid(activity)) {
                // Hide old controller and tip.
                stopSuspension();

                // Create new controller and tip.
                controller = new SuspensionView(activity, new SuspensionView.ViewState(),
                        isClip).build();
                bubbleTip = new BubbleTip(activity);
                startSuspension(isClip);

                ProviderHub.getInstance().addObserver(this);
            }
        } else if (isClip) {
            controller.startRotation();
        } else {
            controller.resetRecording();
        }
    }

    /**
     * True only while a control exists and is attached; a control that is built but not yet shown
     * reads false.
     */
    public boolean isShowing() {
        return controller != null && controller.isAttached();
    }

    public RecordContainer getRecorder() {
        return RecordContainer.getInstance();
    }

    /**
     * Call when user account is changed.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications stop recording; other ProviderHub updates are ignored.
        if (arg instanceof UserModel) {
            getRecorder().stopRecording(ProviderHub.getInstance().getActivity());
        }
    }

    @Override
    public void onFailed(int action, String extra) {
        RecordContainer recorder = getRecorder();

        Activity activity = ProviderHub.getInstance().getActivity();
        switch (action) {
            case ACTION_STOP:
                // extra is String.valueOf(isClip) from SuspensionView.save, so only a stop in clip
                // mode discards with true before the window closes and the recorder menu opens.
                if ("true".equals(extra)) {
                    recorder.discard(activity, true);
                }
                stopSuspension();
                recorder.openMenu(activity);
                break;
            case ACTION_SHOW_CLIP:
                // Show clip-success dialog
                ClipSuccessDialog.showDelayed(activity);
                recorder.trimVideo(activity, extra);
                break;
            case ACTION_CONFIRM_SAVE:
                // extra is the view's duration label, which goes into the dialog title; the dialog
                // is shown before discard(activity, false) runs.
                showSaveDialog(activity, extra);
                recorder.discard(activity, false);
                break;
            case ACTION_CANCEL:
                recorder.startFlow(activity, false, false);
                break;
            case ACTION_INTERRUPT:
                // Raised by SuspensionView's timer once its counter reaches 15 * 60 seconds.
                ActivityExt.toast(Res.string("m4399_record_suspension_interrupt_save"));
                recorder.discard(activity, false);
                break;
            default:
                break;
        }
    }

    /**
     * Stop recording manually.
     */
    public void stopRecording() {
        // The recorder is marked finished before the control is torn down.
        getRecorder().markFinished();
        stopSuspension();
    }

    @Override
    public void onClosed() {
        // Only the tip is hidden here; the control stays and controller remains set.
        if (controller != null) {
            bubbleTip.hide();
        }
    }

    private void showSaveDialog(Activity a, String time) {
        // The time is wrapped in a font tag so that Html.fromHtml colours it inside the formatted
        // title; a time t becomes <font color='#27c089'>t</font>.
        String hint = "<font color='#27c089'>" + time + "</font>";
        ConfirmDialog2 noSave = new ConfirmDialog2(a,
                new AbsDialog.Builder()
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .layout(Res.layout("m4399_record_sus_confirm_success_dialog"))
                        .title(Html.fromHtml(
                                Res.getString(Res.string("m4399_record_suspension_dialog_title"),
                                        hint)
                        ))
                        .negativeButton(Res.string("m4399_record_suspension_dialog_btn_positive"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(Res.string("m4399_record_suspension_dialog_btn_negative"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog closes first, then the video editor opens on
                                        // the current activity with a file and a new path from
                                        // recorder.storage.
                                        dialog.dismiss();
                                        VideoEditLauncher.launchVideoEdit(ProviderHub
                                                        .getInstance().getActivity(),
                                                getRecorder().storage.createVideoFile(false),
                                                getRecorder().storage.newVideoPath());
                                    }
                                }),
                Res.string("m4399_record_suspension_dialog_msg_save"));
        noSave.show();
    }

    /**
     * Action dialog whose message comes from a string resource id resolved once in the
     * constructor. bindExtras puts it into the stub message view and makes the close icon dismiss
     * the dialog.
     */
    private static class ConfirmDialog2 extends ActionDialog {
        private final CharSequence message;

        public ConfirmDialog2(Activity a, AbsDialog.Builder builder, int msg) {
            super(a, builder);
            this.message = a.getString(msg);
        }

        @Override
        protected void bindExtras() {
            // Custom content
            TextView msg = (TextView) findViewById(Res.id("m4399_component_stub_msg_view"));
            msg.setText(message);
            setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
