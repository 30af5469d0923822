/*
 * Shows a publish dialog for a recorded video, with a rounded thumbnail and a grid of three share
 * channels that each open another app with the video. show keeps the path in a static field, looks
 * up its RecordInfo in RecordContainer storage, and wraps the caller's listener so that a
 * successful share touches the record. A video with no record is first registered through
 * generateThumbnail, and its record is read back 500 ms later before the share goes on.
 * pendingCache marks that state, so a registered video that proves too short can be deleted again.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.VideoTipsLoader;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PublishDialog extends ActionDialog {
    /**
     * Activity name for QQ
     */
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    /**
     * Activity name for Wechat
     */
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    /**
     * The min gamebox version to share video.
     */
    private static final String MIN_GAMEBOX_VERSION_SHARE = "6.7.0";
    /**
     * The min gamebox version for {@link FileProvider}.
     */
    private static final String MIN_GAMEBOX_VERSION_FILE_PROVIDER = "6.8.0";
    /**
     * Shared by all instances and set by show, so the last shown video wins; the delayed lookups
     * and touchRecord read it when they run.
     */
    private static String videoPath;
    private final AlListener<Void> listener;
    /**
     * True once this dialog has asked storage to register the video; cleared when such a video is
     * deleted for being too short.
     */
    private boolean pendingCache;
    /**
     * Null until the video has a record in storage; the delayed task in shareToApp fills it in.
     */
    private RecordInfo recordInfo;

    /* package */ PublishDialog(Activity activity, RecordInfo recordInfo, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(Res.layout("m4399_record_publish_dialog")));
        this.recordInfo = recordInfo;
        this.listener = listener;
        setOwnerActivity(activity);
    }

    /**
     * Returns the byte count the stream reports as readable, or 0 if the file cannot be opened.
     */
    private long getFileSize(String filePath) {
        long size = 0;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            size = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Builds the icon path in the op_video folder under the app's external files dir, named from
     * the config packageDir plus icon.jpg. If that file is not there yet, it writes the top
     * running task's app icon to it. Any failure is printed and the path is still returned, so the
     * file may be absent.
     */
    private String getCoverPath() {
        Context context = AlContext.appContext();

        String videoPath = SdkFileIO.join(context.getExternalFilesDir(null).getAbsolutePath(), "op_video");
        String logoName = ProviderHub.getInstance().getConfigData().app.packageDir + "icon.jpg";
        String iconPath = SdkFileIO.join(videoPath, logoName);
        if (!SdkFileIO.accessible(iconPath)) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
                ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
                String packageName = taskInfo.topActivity.getPackageName();

                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                Drawable icon = applicationInfo.loadIcon(packageManager);
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();

                File file = new File(iconPath);
                FileOutputStream outputStream = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iconPath;
    }

    private static RecordContainer getRecordCache() {
        return RecordContainer.getInstance();
    }

    @Override
    protected void bindExtras() {
        setOnClick(Res.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports failure to the listener wrapped in show, so closing the dialog never
                // touches the record.
                listener.onFinished(AlResult.BAD);
                dismiss();
            }
        });
        final GridView shareChannelsGv = findViewById(Res.id("m4399_ope_share_gv_channel"));
        ImageView videoPicIv = findViewById(Res.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable round = null;
        // Without a record there is no stored thumbnail, so a frame is read from the video file
        // itself.
        if (recordInfo == null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(videoPath);
                // The time is in microseconds, so this asks for the frame closest to 0.5 ms into
                // the video.
                Bitmap bitmap = mmr.getFrameAtTime(500 * 1, MediaMetadataRetriever.OPTION_CLOSEST);
                round = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            round = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), recordInfo.thumbnailPath);
        }

        if (round != null) {
            round.setCornerRadius(Res.dip2px(12));
        }
        // A null drawable leaves the image empty when no frame could be read.
        videoPicIv.setImageDrawable(round);
        setupChannels(getOwnerActivity(), shareChannelsGv);
    }

    public static void show(final Activity activity, String videoPath, final AlListener<Void> listener) {
        PublishDialog.videoPath = videoPath;
        // A null result means the video has no record yet; isNew then keeps the info.type read
        // below from running on null.
        RecordInfo info = getRecordCache().storage.findByPath(videoPath);
        final boolean isNew = (info == null);
        final PublishDialog dialog = new PublishDialog(activity, info, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                listener.onFinished(result);
                // Touches the record only on success, and only for a new video or a record of type
                // 1, using the static path as it stands at callback time.
                if (result.success() && (isNew || info.type == 1)) {
                    getRecordCache().storage.touchRecord(PublishDialog.videoPath);
                }
            }
        });
        dialog.show();
        ClickEventReporter.reportEvent(65);
    }

    private void setupChannels(final Activity activity, GridView shareChannelsGv) {
        List<ShareChannelViewHolder.ShareChannel> channels = new ArrayList<>();
        channels.add(new ShareChannelViewHolder.ShareChannel(Res.getString(Res.string("m4399_ope_share_game_store")), Res.drawable("m4399_ope_share_gamebox_icon")));
        channels.add(new ShareChannelViewHolder.ShareChannel(Res.getString(Res.string("m4399_ope_share_qq")), Res.drawable("m4399_ope_share_qq_icon")));
        channels.add(new ShareChannelViewHolder.ShareChannel(Res.getString(Res.string("m4399_record_publish_wechat")), Res.drawable("m4399_ope_share_weixin")));
        // Keeps all channels in one row, with one column per channel.
        shareChannelsGv.setNumColumns(channels.size());
        shareChannelsGv.setAdapter(new AlAdapter<>(shareChannelsGv, channels, ShareChannelViewHolder.class, Res.layout("m4399_ope_share_channel_item")));
        shareChannelsGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All three channels check the network first, so without it only the toast is
                // shown.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                    return;
                }

                ShareChannelViewHolder.ShareChannel channel =
                        (ShareChannelViewHolder.ShareChannel) parent.getAdapter().getItem(position);
                // Channels are told apart by their localized title, so the three titles must stay
                // distinct; ShareChannelViewHolder uses the same test for its label.
                if (channel.title.equals(Res.getString(Res.string("m4399_ope_share_game_store")))) {
                    if (AlChecker.isGameBoxInstalled()) {
                        shareToGameStore(activity);
                    } else {
                        new GameBoxDownloader().openDefaultDownload(activity,
                                false, Res.string("m4399_ope_game_box_from_publish"));
                    }
                } else if (channel.title.equals(Res.getString(Res.string("m4399_ope_share_qq")))) {
                    if (AlChecker.isQQInstalled()) {
                        shareToApp(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_qq_worn"));
                    }
                } else if (channel.title.equals(Res.getString(Res.string("m4399_record_publish_wechat")))) {
                    if (AlChecker.isWechatInstalled()) {
                        shareToApp(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    /**
     * Uses App.compareVersion on version names; an installed version below
     * MIN_GAMEBOX_VERSION_SHARE only gets the app launched.
     */
    private void shareToGameStore(final Activity activity) {
        // Gamebox supports sharing video since 6.7.0.
        if (App.compareVersion(App.gameBoxVersionName(), MIN_GAMEBOX_VERSION_SHARE) >= 0) {
            VideoTipsLoader.fetchTips(new AlListener<VideoTipsLoader.VideoTips>() {
                @Override
                public void onFinished(AlResult<VideoTipsLoader.VideoTips> result) {
                    // A failed tip fetch ends the share without any message.
                    if (!result.success()) {
                        return;
                    }
                    if (recordInfo == null) {
                        // Without a record this goes through shareToApp, which registers the video
                        // and then calls back into this method once the record is found.
                        shareToApp(activity, "com.m4399.gamecenter", "");
                    } else if (Math.round(recordInfo.duration / 1000f) < result.data().shareTime) {
                        ActivityExt.toast(result.data().shareTips);
                        // Delete the record video if it is generated by sharing
                        if (pendingCache) {
                            getRecordCache().storage.deleteVideo(recordInfo, false);
                            // Resetting both fields lets a later tap register the video again.
                            pendingCache = false;
                            recordInfo = null;
                        }
                    } else {
                        shareVideoToGameBox(activity, "com.m4399.gamecenter", Math.round(recordInfo.duration / 1000f));
                    }
                }
            });
        } else {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_publish"))
                    .launchApp(activity);
        }
    }

    /**
     * For the game store package jumpActivity is not read, since the delayed task goes back to
     * shareToGameStore.
     */
    private void shareToApp(final Activity activity, final String packageName, final String jumpActivity) {
        // Register the video in storage first and pick up its RecordInfo after a short delay.
        if (recordInfo == null && !pendingCache) {
            // Set before generateThumbnail, so repeated taps do not ask storage to register the
            // same video twice.
            pendingCache = true;
            getRecordCache().storage.generateThumbnail(videoPath, 0);
        }
        // Runs through RecordContainer.postDelayed even when recordInfo is already known, so every
        // share waits 500 ms.
        getRecordCache().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingCache) {
                    // Reads storage again while pendingCache is set; if registration has not
                    // finished yet, the result is null and the share stops without a message.
                    recordInfo = getRecordCache().storage.findByPath(videoPath);
                }
                if (recordInfo == null) {
                    return;
                }
                if (packageName.equals("com.m4399.gamecenter")) {
                    shareToGameStore(activity);
                } else {
                    launchShareIntent(packageName, jumpActivity);
                }
            }
        }, 500);
    }

    /**
     * Hands the game box three files (the icon from getCoverPath, the video and its thumbnail),
     * plus the video file size and the rounded duration.
     */
    private void shareVideoToGameBox(final Activity activity, String packageName, int duration) {
        String localIconPath = getCoverPath();
        String localVideoPath = recordInfo.videoPath;
        String localImagePath = recordInfo.thumbnailPath;
        // Change to content uri scheme since Android 11(R).
        if (Device.SDK_INT >= 30) {
            // GameBox supports FileProvider since 6.8.0
            if (App.compareVersion(App.gameBoxVersionName(), MIN_GAMEBOX_VERSION_FILE_PROVIDER) < 0) {
                // On API 30 and above with a version below MIN_GAMEBOX_VERSION_FILE_PROVIDER, it
                // only launches the app and returns without calling the listener.
                new GameBoxLauncher()
                        .setTraceRes(Res.string("m4399_ope_game_box_from_publish"))
                        .launchApp(activity);
                return;
            }

            // The authority must match the FileProvider declared in the manifest: the app package,
            // the options authority, then .FileProvider.
            String authority = activity.getApplicationInfo().packageName
                    + "." + AlContext.options().authority + ".FileProvider";
            final Uri videoUri = FileProvider.getUriForFile(activity, authority, new File(localVideoPath));
            final Uri logoUri = FileProvider.getUriForFile(activity, authority, new File(localIconPath));
            final Uri imageUri = FileProvider.getUriForFile(activity, authority, new File(localImagePath));
            // Grants the target package read access to each URI, since another app cannot read a
            // content URI without a grant.
            activity.grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, logoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            localIconPath = String.valueOf(logoUri);
            localVideoPath = String.valueOf(videoUri);
            localImagePath = String.valueOf(imageUri);
        }
        new GameBoxLauncher()
                .setTraceRes(Res.string("m4399_ope_game_box_from_publish"))
                .forVideoPublish(localIconPath, localVideoPath, localImagePath, getFileSize(recordInfo.videoPath), duration)
                .startOrFallback(activity, listener);
        ClickEventReporter.reportEvent(104);
    }

    /**
     * Sends the video to the given activity of another app with a share-intent.
     */
    private void launchShareIntent(String packageName, String activity) {
        // Reports success before the intent starts, so the wrapped listener touches the record
        // whether or not the target app takes the video.
        listener.onFinished(AlResult.OK);
        Uri uri = Uri.fromFile(new File(recordInfo.videoPath));
        if (Device.SDK_INT >= 24) {
            String authority = getOwnerActivity().getApplicationInfo().packageName
                    + "." + AlContext.options().authority + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(recordInfo.videoPath));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        // An explicit component, so the intent reaches only that package's named activity, such as
        // QQ_JUMP_ACTIVITY.
        shareIntent.setComponent(new ComponentName(packageName, activity));
        // Started from the activity ProviderHub holds, not from this dialog's owner.
        ProviderHub.getInstance().getActivity().startActivity(shareIntent);
        boolean isQQ = packageName.equals("com.tencent.mobileqq");
        ClickEventReporter.reportEvent(isQQ ? 105 : 106);
    }

}
