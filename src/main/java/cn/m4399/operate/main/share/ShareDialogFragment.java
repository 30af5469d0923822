/*
 * Presents a share sheet built from a ShareModel.ShareEntity passed in the fragment arguments. Two
 * grids list internal and external channels, using the detail lists when present and the picture
 * lists otherwise. Grid clicks go to a ShareController created with this fragment as its
 * ShareCallback. The callbacks here download the share picture, swap the grids to picture
 * channels, or launch the external share activity. A successful download sets imageLoaded, which
 * switches the outgoing intent from game content to an image URI for the cached file. The host
 * activity is locked to portrait while shown, and its configured orientation is restored in
 * onDestroy.
 */
package cn.m4399.operate.main.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TextBuilder;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareCallback {
    /**
     * Argument key under which the serialized ShareEntity is expected; isStateValid reads it back
     * with the same key.
     */
    static String shareEntityKey = "key_share_entity";

    private ShareController presenter;
    private ShareModel.ShareEntity shareEntity;
    /**
     * Set only after the share picture has been decoded; buildShareIntent uses it to pick image
     * content over game content.
     */
    private boolean imageLoaded;
    /**
     * Un-rounded bitmap from the last download, kept for saving to the gallery; null until a
     * download succeeds.
     */
    private Bitmap shareBitmap;

    private ShareGridAdapter int_adapter, ext_adapter;
    private GridView int_grid, ext_grid;

    /**
     * Timer for the picture download; both fields are non-null only between startTimeout and
     * dismissAndCancel.
     */
    private TimeMachine tm;
    private TimeMachine.TimeTask timeout;

    /**
     * True when some picture channel exists but no detail channel does, e.g. picsExternal with two
     * items and both detail lists empty; initViews uses it to start the picture flow without
     * waiting for a click.
     */
    private boolean hasOnlyPics() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0)
                && shareEntity.detailsInternal.size() <= 0 && shareEntity.detailsExternal.size() <= 0;
    }

    @Override
    protected boolean isStateValid() {
        // initViews reads shareEntity fields directly, so it relies on this having run with the
        // entity present in the arguments.
        Bundle args = getArguments();
        if (args != null) {
            shareEntity = (ShareModel.ShareEntity) args.getSerializable(shareEntityKey);
        }

        return super.isStateValid();
    }

    @Override
    protected void initViews() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // No transition animation.
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(Res.drawable("m4399_ope_share_dialog_bg"));
            // Portrait only.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        presenter = new ShareController(this);

        TextView title = (TextView) findView(Res.id("m4399_ope_id_tv_share_title"));
        title.setText(shareEntity.title);
        int_grid = (GridView) findView(Res.id("m4399_ope_id_gv_share_internal"));
        // Each grid shows its detail channels if there are any, otherwise its picture channels.
        int_adapter = new ShareGridAdapter(int_grid, shareEntity.detailsInternal.size() > 0 ?
                shareEntity.detailsInternal : shareEntity.picsInternal,
                ShareItemViewHolder.class, Res.layout("m4399_ope_share_channel_item"));
        int_grid.setAdapter(int_adapter);
        ext_grid = (GridView) findView(Res.id("m4399_ope_id_gv_share_external"));
        ext_adapter = new ShareGridAdapter(ext_grid, shareEntity.detailsExternal.size() > 0 ?
                shareEntity.detailsExternal : shareEntity.picsExternal,
                ShareItemViewHolder.class, Res.layout("m4399_ope_share_channel_item"));
        ext_grid.setAdapter(ext_adapter);

        updateDividers(shareEntity.picsInternal, shareEntity.picsExternal,
                shareEntity.detailsInternal, shareEntity.detailsExternal);

        TextView cancel = (TextView) findView(Res.id("m4399_ope_id_tv_share_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity2();
            }
        });

        // Passes the same list choice as the adapters above, so a click position indexes the list
        // the grid is showing; changing one choice without the other maps clicks to the wrong
        // func.
        onShareSubmitted(shareEntity, shareEntity.detailsInternal.size() > 0 ?
                        shareEntity.detailsInternal : shareEntity.picsInternal,
                shareEntity.detailsExternal.size() > 0 ?
                        shareEntity.detailsExternal : shareEntity.picsExternal);
        // After 300 ms a picture-only entity is handed to the presenter; the check runs when the
        // delay ends, against the entity as it is then.
        cancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasOnlyPics()) {
                    presenter.uploadEntity(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();

        // Suppresses the closing animation, matching the zero transition set on open.
        if (getActivity() != null) getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the launched share activity closes this screen; startActivityForResult
        // is only called with request code 0.
        finishActivity2();
    }

    @Override
    public void onDestroy() {
        if (AlChecker.isActivityValid(getActivity())) {
            // Undoes the portrait lock from initViews using the orientation configured for the
            // SDK, skipped when the activity is no longer valid.
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_share_layout");
    }

    @Override
    public void onShareSubmitted(final ShareModel.ShareEntity shareEntity, final ArrayList<ShareModel.ItemEntity> internalItems,
                                 final ArrayList<ShareModel.ItemEntity> externalItems) {
        // Listeners capture the given lists rather than reading the adapters, so positions are
        // meaningful only while the grids show those same lists.
        int_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.notifyShare(internalItems.get(position).func, shareEntity);
            }
        });
        ext_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String func = externalItems.get(position).func;
                // make and save are handled locally instead of being forwarded as a channel; save
                // passes shareBitmap, which is null until a download succeeds.
                if (func.equals("make")) {
                    presenter.submitShare(shareEntity);
                } else if (func.equals("save")) {
                    presenter.saveShareImage(getContext(), shareBitmap, shareEntity);
                } else {
                    presenter.notifyShare(func, shareEntity);
                }
            }
        });
    }

    @Override
    public void showMessage(String message) {
        ActivityExt.toast(message);
    }

    @Override
    public void submitEntity(final ShareModel.ShareEntity shareEntity, final AlListener<Void> listener) {
        // Without a picture url the load fails at once: no progress dialog or timer is started and
        // the listener gets BAD.
        if (TextUtils.isEmpty(shareEntity.url)) {
            ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
            imageLoaded = false;
            listener.onFinished(AlResult.BAD);
            return;
        }

        final AllowSameURLNetworkImageView niv = (AllowSameURLNetworkImageView) findView(Res.id("m4399_ope_id_niv"));
        final ProgressDialog progress = ProgressDialog.show(getActivity(), Res.string("m4399_ope_share_pic_progress"));

        // The timer starts before the load so a stalled request still ends in BAD and closes the
        // dialog.
        startTimeout(progress, niv, listener);
        NetworkImageLoader.newInstance(3).url(shareEntity.url)
                .transformer(new NetworkImageLoader.Transformer() {
                    @Override
                    public Drawable transform(BitmapDrawable d) {
                        // The raw bitmap is kept before rounding, so saving uses the square image
                        // and not the rounded drawable.
                        shareBitmap = d.getBitmap();
                        RoundedBitmapDrawable drawable =
                                RoundedBitmapDrawableFactory.create(Res.resource(), shareBitmap);
                        // Corner radius is 8 dp converted to pixels, e.g. 16 px on a screen with
                        // density 2.0.
                        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8, Res.resource().getDisplayMetrics()));
                        drawable.setAntiAlias(true);
                        drawable.setDither(true);
                        // The presenter gets the url with the bitmap; buildShareIntent later
                        // derives the cached file name from that same url.
                        presenter.saveBitmap(shareEntity.url, shareBitmap);
                        imageLoaded = true;
                        listener.onFinished(AlResult.OK);
                        // Dismissing also stops the timer, so a finished load is not later
                        // reported as a timeout.
                        dismissAndCancel(progress, niv);
                        findView(Res.id("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);
                        return drawable;
                    }
                }).setOnGetImageErrorListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // On error imageLoaded is reset, so a later share falls back to game content.
                ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                imageLoaded = false;
                listener.onFinished(AlResult.BAD);
                dismissAndCancel(progress, niv);
            }
        }).into(niv);
    }

    @Override
    public void onEntityReady(ShareModel.ShareEntity shareEntity) {
        // Replaces both grids with the picture channel lists; only the internal divider is updated
        // here.
        int_adapter = new ShareGridAdapter(int_grid, shareEntity.picsInternal,
                ShareItemViewHolder.class, Res.layout("m4399_ope_share_channel_item"));
        ext_adapter = new ShareGridAdapter(ext_grid, shareEntity.picsExternal,
                ShareItemViewHolder.class, Res.layout("m4399_ope_share_channel_item"));
        int_grid.setAdapter(int_adapter);
        ext_grid.setAdapter(ext_adapter);

        findView(Res.id("m4399_ope_id_share_internal_line"))
                .setVisibility(shareEntity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onShareResult(final String channel, final ShareModel.ShareEntity shareEntity) {
        // Checks run in order: the receiving app must be installed, then the built intent must
        // resolve, then the channel's own app must be present; any failure returns without
        // launching.
        if (!AlChecker.isGameBoxInstalled()) {
            new GameBoxDownloader().openDefaultDownload(getActivity(), false,
                    Res.string("m4399_ope_share_trace"));
            return;
        }

        // Generate the intent
        final Intent intent = buildShareIntent(channel, shareEntity.config);
        if (!AlChecker.isIntentSupported(intent)) {
            new GameBoxDownloader().openDefaultDownload(getActivity(), true,
                    Res.string("m4399_ope_share_trace"));
            return;
        }

        // Channels not listed here, such as feed, group or pm, need no extra app check.
        switch (channel) {
            case "qq":
                if (!AlChecker.isQQInstalled()) {
                    ActivityExt.toast(shareEntity.notQQ);
                    return;
                }
                break;
            case "wxhy":
            case "wxpyq":
                if (!AlChecker.isWechatInstalled()) {
                    ActivityExt.toast(shareEntity.notWeChat);
                    return;
                }
                break;
            case "qzone":
                if (!AlChecker.isQQInstalled()) {
                    ActivityExt.toast(shareEntity.notQQ);
                    return;
                }
                break;
        }

        // Share via GameBox
        if (!AlChecker.isActivityValid(getActivity())) {
            return;
        }
        AlLog.d("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        startActivityForResult(intent, 0);
    }

    /**
     * Builds an explicit intent for one fixed package; the extras carry the channel, an image URI
     * when a picture loaded, the config string, and the current user's id, token, client id and
     * device id from ProviderHub.
     */
    private Intent buildShareIntent(final String channel, final String config) {
        Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        // image is sent only after a successful download; otherwise the share is of game content.
        intent.putExtra("content_type", imageLoaded ? "image" : "game");
        // channel: feed,group,pm,make,save,qq,qzone,wxpyq,wxhy
        intent.putExtra("to_channel", channel);
        if (imageLoaded) {
            String url = shareEntity.url;
            if (!TextUtils.isEmpty(url) && getActivity() != null) {
                // The name is the url part after the last '/', with .jpg appended unless it ends
                // in .jpg, .jpeg or .png; e.g. .../p/poster.png gives poster.png and .../img?id=7
                // gives img?id=7.jpg. It must match the name ShareModel uses when caching, or the
                // URI points at no file. The url is expected to contain a '/'.
                String picName = url.substring(url.lastIndexOf("/")).replace("/", "");
                if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
                    picName += ".jpg";
                }
                String picDir = AlContext.options().mainDir() + File.separator + "pictures";
                String picPath = picDir + File.separator + picName;
                intent.putExtra("image_uri", toFileUri(getActivity(), new File(picPath)).toString());
            }
        } else {
            intent.putExtra("shareData", config);
        }
        intent.putExtra("shareData", config);

        ProviderHub hub = ProviderHub.getInstance();
        intent.putExtra("uid", hub.getUserModel().uid);
        intent.putExtra("client_id", hub.getConfigData().gameInfo.clientId);
        intent.putExtra("access_token", hub.getUserModel().accessToken);
        intent.putExtra("device_id", ProviderHub.getInstance().deviceId());
        intent.putExtra("intent_external_trace",
                new TextBuilder().append(getString(Res.string("m4399_ope_share_trace"))).build());

        return intent;
    }

    /**
     * The authority must match a FileProvider declared as the app package plus
     * .operate.FileProvider whose paths cover the pictures directory, or getUriForFile throws; the
     * read grant lets the receiving package open the content URI.
     */
    private Uri toFileUri(Context context, File file) {
        final Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".operate.FileProvider", file);
        context.grantUriPermission("com.m4399.gamecenter", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    private void updateDividers(ArrayList<ShareModel.ItemEntity> int_pic, ArrayList<ShareModel.ItemEntity> ext_pic,
                                ArrayList<ShareModel.ItemEntity> int_detail, ArrayList<ShareModel.ItemEntity> ext_detail) {
        // A divider shows when either list on its side has items.
        findView(Res.id("m4399_ope_id_share_internal_line"))
                .setVisibility(int_pic.size() > 0 || int_detail.size() > 0 ? View.VISIBLE : View.GONE);
        findView(Res.id("m4399_ope_id_share_external_line"))
                .setVisibility(ext_pic.size() > 0 || ext_detail.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One task is registered on a new TimeMachine; when the time passed to onTick reaches the
     * task's threshold, the dialog is closed, the image request cancelled and the listener gets
     * BAD. Tick units are set by TimeMachine.
     */
    private void startTimeout(final Dialog dialog, final AllowSameURLNetworkImageView niv, final AlListener<Void> listener) {
        tm = new TimeMachine(1);
        timeout = new TimeMachine.TimeTask(10) {
            @Override
            public void onTick(boolean success, long finished, long time, long submitted) {
                if (time >= threshold) {
                    ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                    dismissAndCancel(dialog, niv);
                    listener.onFinished(AlResult.BAD);
                }
            }
        };
        tm.addTask(timeout);
        tm.start();
    }

    /**
     * Can run more than once: the timer fields are cleared after the first stop, so later calls
     * only dismiss and cancel the request. niv must be non-null.
     */
    public void dismissAndCancel(Dialog dialog, AllowSameURLNetworkImageView niv) {
        if (dialog != null) {
            dialog.dismiss();
        }
        niv.cancelRequest();
        if (tm != null && timeout != null) {
            tm.stop();
            tm.removeTask(timeout);
            tm = null;
            timeout = null;
        }
    }
}
