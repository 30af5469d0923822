/*
 * Runs one screen recording session, owning the MediaProjection, the ScreenRecorder and a
 * single-thread scheduler, driven by intents whose KEY_ACTION selects start, storage check, pause
 * or stop. ACTION_START posts the notification, builds the projection from the capture grant
 * passed in by startWithPermission, and creates the recorder. ACTION_CHECK_STORAGE then verifies
 * the video directory and, through StartRecordListener, starts the media recorder and schedules
 * periodic StorageCheckTask runs. A failed periodic check sets storageFailed and stops the
 * service, and onDestroy then shows the storage dialog. Steps write a numeric state into the
 * shared RecordContainer.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.FileAccessChecker;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Foreground service that records the screen through a MediaProjection.
 */
public class RecordService extends Service {
    /**
     * Extras that carry the capture consent result from PermissionFragment to getProjection.
     */
    private final static String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private final static String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    static final int ACTION_START = 1;
    // Request access to the record path, then start the recorder
    static final int ACTION_CHECK_STORAGE = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;
    /**
     * Intent extra holding one of the ACTION_ values; a missing extra reads as -1 and matches no
     * action.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";

    private NotificationManager notificationManager;
    private MediaProjection projection;
    /**
     * Static, so the id outlives any one service instance; it is both the foreground notification
     * id and, on O and later, the channel id.
     */
    private static int notificationId;
    /**
     * recorder is null until a successful ACTION_START and again after stop; every ACTION_START
     * creates a new executor. Both are read by StartRecordListener.
     */
    ScreenRecorder recorder;
    ScheduledThreadPoolExecutor executor;
    /**
     * paused means ACTION_PAUSE already stopped the media recorder, so ACTION_STOP releases it
     * instead of stopping it. storageFailed is set by StopOnFailureListener before stopSelf.
     */
    boolean paused;
    boolean storageFailed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Tear-down only runs when the recorder is still set, for example after a failed storage
        // check. ACTION_STOP clears recorder before stopSelf, so that path skips the thumbnail and
        // the dialog.
        final String path;
        if (recorder != null) {
            path = recorder.outputPath;
            recorder.stop();
            recorder = null;
            projection.stop();
            projection = null;
            executor.shutdownNow();

            // Keep the recorded file in the video table.
            if (SdkFileIO.accessible(path)) {
                container().storage.generateThumbnail(path, 0);
            }

            if (storageFailed) {
                // Posted 400 ms later on the container, after tear-down, to stop the suspension
                // recording and show how much space is left.
                container().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionManager.getInstance().stopRecording();

                        // Shows 0 bytes when the recorded file cannot be found, otherwise the
                        // storage's available bytes. The value is formatted and wrapped in a
                        // colored font tag that Html.fromHtml renders in the dialog.
                        long availableSize = container().storage.getFile(path) == null
                                ? 0L
                                : container().storage.stats().getAvailableBytes();

                        String text = "<font color='#27c089'>" +
                                container().storage.formatSize(availableSize) +
                                "</font>";

                        String line = getString(Res.string("m4399_record_insufficient_storage_space_content"), text);

                        showStorageDialog(ProviderHub.getInstance().getActivity(), line);
                    }
                }, 400L);
            }
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // Puts the container back to state 2 on destroy, unless it is in state 6.
        if (container().state != 6) {
            container().state = 2;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra(KEY_ACTION, -1);
            if (action == ACTION_START) {
                // The executor is created whether or not recording started, and each ACTION_START
                // replaces it; state 3 is set only on success.
                boolean res = startRecording(intent);
                executor = new ScheduledThreadPoolExecutor(1);
                if (res) {
                    container().state = 3;
                }
            } else if (action == ACTION_CHECK_STORAGE) {
                // Start recording once the record path is accessible; storage is then re-checked periodically.
                FileAccessChecker checker = new FileAccessChecker();
                checker.check(ProviderHub.getInstance().getActivity(),
                        container().storage.ensureVideoDir(),
                        new StartRecordListener(this, checker));
            } else if (action == ACTION_PAUSE) {
                try {
                    // Pausing detaches the virtual display's surface and stops the media recorder,
                    // and shutting down the executor cancels the periodic storage checks. If any
                    // step throws, paused stays false, so ACTION_STOP will call recorder.stop
                    // instead.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    paused = true;
                    executor.shutdownNow();
                } catch (Exception e) {
                    paused = false;
                    e.printStackTrace();
                }
            } else if (action == ACTION_STOP) {
                if (recorder != null) {
                    // A paused media recorder has already been stopped, so only its resources and
                    // the virtual display are released here.
                    if (paused) {
                        recorder.virtualDisplay.release();
                        recorder.recorder.release();
                    } else {
                        recorder.stop();
                    }
                    recorder = null;
                    projection.stop();
                    projection = null;
                    executor.shutdownNow();
                }
                // stopSelf runs even with no recorder, so a stop intent always ends the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private MediaProjection getProjection(Intent intent) {
        // The projection is built once from the consent extras and reused while the service lives;
        // a missing code extra reads as -1.
        if (projection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int code = intent.getIntExtra(KEY_PERMISSION_CODE, -1);
            projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(code, data);
        }

        return projection;
    }

    /**
     * Entry point used by PermissionFragment once capture consent is granted; it packs the result
     * code and data with ACTION_START.
     */
    static void startWithPermission(Activity caller, int resultCode, Intent resultData) {
        Intent intent = new Intent(caller, RecordService.class)
                .putExtra(RecordService.KEY_PERMISSION_CODE, resultCode)
                .putExtra(RecordService.KEY_PERMISSION_DATA, resultData)
                .putExtra(KEY_ACTION, ACTION_START);
        startServiceCompat(caller, intent);
    }

    static void startServiceCompat(Context context, Intent intent) {
        // On Q and later the service is started as a foreground service, and startRecording then
        // calls startForeground through startForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void startForegroundNotification() {
        // Guarded so only the first start in a service lifetime posts the notification; onDestroy
        // cancels it and clears notificationManager.
        if (notificationManager != null) {
            return;
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = getString(Res.string("m4399_record_ntf_title_fallback"));
        try {
            // Prefers the app's label over the fallback title; any failure keeps the fallback.
            name = getPackageManager().getApplicationLabel(getApplicationInfo());
        } catch (Throwable ignored) {
        }

        // nextInt(8999) gives 0 to 8998, so the id falls between 4399 and 13397; for example, a
        // draw of 0 gives 4399.
        notificationId = new Random().nextInt(8999) + 4399;
        String id = String.valueOf(notificationId);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, id)
                    .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(name)
                    .setContentText(getString(Res.string("m4399_record_ntf_content")))
                    .build();
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(name)
                    .setContentText(getString(Res.string("m4399_record_ntf_content")))
                    .build();
        }
        // Below O the notification is built without a channel.
        startForeground(notificationId, notification);
    }

    /**
     * Returns true only when the projection exists and the recorder was built and started on it,
     * with an output file from container storage. Any exception stops the service and returns
     * false. Later media recorder errors are reported by toast and logger without stopping
     * anything.
     */
    private boolean startRecording(Intent intent) {
        startForegroundNotification();
        MediaProjection projection = getProjection(intent);
        if (projection != null) {
            try {
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(container().storage.createVideoFile(true))
                        .start(projection);
                recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        ActivityExt.toast(Res.string("m4399_record_msg_error_recording"));
                        RecordFacade.logger.e(Res.getString(Res.string("m4399_record_msg_cap_error_recording"), what, extra));
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs on the executor thread via StorageCheckTask and reports OK when the checker still has
     * access to the video directory, otherwise BAD.
     */
    void checkStorage(FileAccessChecker checker, final AlListener<Void> listener) {
        if (checker.hasAccess(container().storage.ensureVideoDir())) {
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }

    /**
     * Non-cancelable dialog on the given activity; both the positive button and the close icon
     * only dismiss it.
     */
    private void showStorageDialog(final Activity caller, final String content) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_record_insufficient_storage_space_positive_continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        new ActionDialog(caller, builder) {
            @Override
            protected void bindExtras() {
                setText2(Res.id("m4399_record_id_check_content"), Html.fromHtml(content));
                setTextRes(Res.id("m4399_record_id_check_tip"), Res.string("m4399_record_insufficient_storage_space_tip"));
                setOnClick(Res.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }.show();
    }

    /**
     * All container state and storage go through the RecordContainer singleton.
     */
    final RecordContainer container() {
        return RecordContainer.getInstance();
    }
}
