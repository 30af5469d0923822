/*
 * Runs the audio-permission and screen-capture consent steps that come before recording, inside a
 * host activity that it finishes once they end. onCreate calls checkPermission, which either asks
 * the system for screen capture right away or requests the microphone permission.
 * onRequestPermissionsResult then moves on to capture, to a dialog that sends the user to app
 * settings, or back to the record entry. onActivityResult handles the capture and settings
 * returns, and starts RecordService with the capture grant on success. The permanentlyDenied flag
 * is set before each result arrives, so the result handler can tell a first refusal from one where
 * the system no longer shows the prompt.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.sus.SuspensionManager;

public class PermissionFragment extends AbsFragment {
    /**
     * Request codes: REQUEST_PERMISSION is matched in onRequestPermissionsResult, and the other
     * two are matched in onActivityResult.
     */
    private final static int REQUEST_PERMISSION = 1;
    private final static int REQUEST_CAPTURE = 2;
    private final static int REQUEST_SETTINGS = 3;

    /**
     * True when shouldShowRequestPermissionRationale is false for the microphone. It is captured
     * in checkPermission just after the request is issued, then compared against a fresh value
     * when the result arrives.
     */
    private boolean permanentlyDenied;
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Delay in milliseconds before onActivityResult shows the record entry again; it is 0 until
     * the settings dialog has been bound, then 50.
     */
    private int dismissDelay = 0;

    @Override
    protected int getLayoutId() {
        // No layout and a null view: the fragment has no UI of its own and only issues requests
        // and handles their results.
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * Goes straight to the capture request if the microphone check now passes; otherwise it shows
     * the settings dialog. Closing the dialog finishes the host and reopens the record entry on
     * the provider's current activity. Tapping a permission row opens this app's details page in
     * system settings for a result.
     */
    private void showPermissionDialog(final Activity caller) {
        if (hasRecordPermission(caller)) {
            requestCapture(caller);
            return;
        }

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("m4399_record_permission_open_title"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .layout(Res.layout("m4399_record_permission_set_dialog"));
        new ActionDialog(caller, builder) {
            @Override
            protected void bindExtras() {
                // Set while binding, so a later return through onActivityResult waits 50 ms before
                // showing the entry.
                dismissDelay = 50;
                LinearLayout parent = (LinearLayout) findViewById(Res.id("m4399_record_permission_item"));
                for (int i = 0; i < PermissionDialogHelper.PERMISSION_ITEMS.length - 1; i++) {
                    addPermissionItem(parent, PermissionDialogHelper.PERMISSION_ITEMS[i], permissions[i],
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                    // Open settings.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + caller.getPackageName()));
                                    // Started from the fragment rather than the activity, so the
                                    // settings return reaches this fragment's onActivityResult
                                    // with REQUEST_SETTINGS.
                                    PermissionFragment.this.startActivityForResult(intent, REQUEST_SETTINGS);
                                }
                            });
                }
                setVisibleOrInvisible(Res.id("m4399_record_set_margin"), true);

                setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        caller.finish();
                        RecordMenuHelper.showEntry(ProviderHub.getInstance().getActivity());
                    }
                });
            }
        }.show();
    }

    /**
     * Asks the system for screen capture consent; the answer comes back to onActivityResult under
     * REQUEST_CAPTURE.
     */
    private void requestCapture(Activity caller) {
        MediaProjectionManager mgr = (MediaProjectionManager) caller.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    private void checkPermission(Activity caller) {
        // When AlChecker reports the host as not valid, nothing is requested and the host is left
        // as it is.
        if (!AlChecker.isActivityValid(caller)) {
            return;
        }
        if (hasRecordPermission(caller)) {
            requestCapture(caller);
        } else {
            requestPermissions(permissions, REQUEST_PERMISSION);
        }
        // Read right after issuing the request, so it reflects the state before the user answers;
        // for example, it is true on a first-ever request or when the permission is already held.
        updatePermanentDenied(caller);
    }

    private boolean updatePermanentDenied(Activity caller) {
        permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(caller, permissions[0]);
        return permanentlyDenied;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // When the display rotation is 270 degrees, the finishing host uses the slide-left
        // animation pair instead of the default transition.
        if (getActivity() != null
                && getActivity().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_support_slide_in_left"),
                    Res.anim("m4399_ope_support_slide_out_left")
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity caller = getActivity();
        if (caller == null) {
            return;
        }
        // Coming back from settings still without the microphone reopens the settings dialog and
        // keeps the host open. With the permission granted, it falls through to the branches below
        // like any non-capture result.
        if (requestCode == REQUEST_SETTINGS
                && ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(caller);
            return;
        }

        // Only an accepted capture request starts recording, and resultCode and data are handed to
        // RecordService to build the MediaProjection. Any other outcome reshows the record entry
        // unless the suspension view is already showing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE) {
            RecordService.startWithPermission(caller, resultCode, data);
        } else if (!SuspensionManager.getInstance().isShowing()) {
            RecordContainer.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecordMenuHelper.showEntry(ProviderHub.getInstance().getActivity());
                }
            }, dismissDelay);
        }

        // The host is finished on every path that reaches here, whichever branch ran.
        caller.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is passed unchecked to checkPermission, which first asks AlChecker whether
        // the host is valid.
        checkPermission(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }

        Activity caller = getActivity();
        if (caller == null) {
            return;
        }

        // Granted only when there are results and every one of them is granted
        boolean granted = false;
        // For example, {GRANTED} sets true, {DENIED} breaks out with false, and {} never enters
        // the loop.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
            granted = true;
        }

        // A grant confirmed by a live check goes to capture. A refusal where
        // shouldShowRequestPermissionRationale was false both before and after the request shows
        // the settings dialog. Any other refusal finishes the host and shows the entry.
        if (granted && hasRecordPermission(caller)) {
            requestCapture(caller);
        } else if (permanentlyDenied && updatePermanentDenied(caller)) {
            showPermissionDialog(caller);
        } else {
            caller.finish();
            RecordMenuHelper.showEntry(ProviderHub.getInstance().getActivity());
        }
    }

    /**
     * On Android M and later, apart from one brand matched by name, it reads the runtime
     * permission. Otherwise it opens a 44100 Hz stereo 16-bit AudioRecord on the microphone and
     * counts it as granted only if it actually enters the recording state. The probe recorder is
     * stopped and released right after the check, and any exception yields false.
     */
    private boolean hasRecordPermission(Activity caller) {
        boolean granted = false;
        try {
            if (Device.SDK_INT >= Build.VERSION_CODES.M
                    && !Build.BRAND.equalsIgnoreCase("blackshark")) {
                granted = ActivityCompat.checkSelfPermission(caller, permissions[0]) == PackageManager.PERMISSION_GRANTED;
            } else {
                int rate = 44100;
                int channels = AudioFormat.CHANNEL_IN_STEREO;
                int format = AudioFormat.ENCODING_PCM_16BIT;
                int buf = AudioRecord.getMinBufferSize(rate, channels, format);
                AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channels, format, buf);
                try {
                    // startRecording throws IllegalStateException when the recorder failed to
                    // initialise; it is swallowed so the state check below reports false.
                    ar.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                granted = ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                ar.stop();
                ar.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            granted = false;
        }
        return granted;
    }

    /**
     * Adds one row to the dialog through PermissionDialogHelper and shows its switch image tagged
     * with the permission name. The on or off switch drawable is picked from a fresh microphone
     * check.
     */
    private void addPermissionItem(LinearLayout parent, int[] item, String permission, View.OnClickListener listener) {
        PermissionDialogHelper helper = new PermissionDialogHelper();
        View child = helper.addItem(parent, item, true);
        child.setOnClickListener(listener);
        ImageView view = (ImageView) child.findViewById(Res.id("m4399_record_id_micro_switch"));
        view.setVisibility(View.VISIBLE);
        view.setTag(permission);
        view.setBackgroundResource(Res.drawable(hasRecordPermission(getActivity())
                ? "m4399_record_set_voice_switch_on"
                : "m4399_record_sett_voice_switch_off"));
    }
}
