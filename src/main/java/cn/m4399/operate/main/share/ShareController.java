/*
 * Drives the share flow. A static entry point fetches share info behind a loading dialog and opens
 * the share dialog fragment. Instance methods forward submission, image saving and result
 * reporting to the ShareCallback given at construction. After a successful submitEntity,
 * submitShare calls onEntityReady and then onShareSubmitted, in that order.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;

public class ShareController {
  private final ShareCallback callback;

  public ShareController(ShareCallback callback) {
    this.callback = callback;
  }

  /**
   * Fetch the share info. If it holds any pictures or details, open the share dialog; otherwise
   * show the result message.
   */
  public static void showShareDialog(final Activity activity) {
    final ProgressDialog loading =
        new ProgressDialog(activity, Res.string("m4399_ope_loading"));
    loading.show();
    ShareModel.fetchShareInfo(new AlListener<ShareModel.ShareEntity>() {
      @Override
      public void onFinished(AlResult<ShareModel.ShareEntity> result) {
        // Dismissed first in the listener, so the loading dialog closes whether or not the fetch
        // succeeded.
        loading.dismiss();
        ShareModel.ShareEntity shareEntity = result.data();
        // The success test runs first, so the entity's lists are read only after a successful
        // fetch. A successful fetch whose four picture and detail lists are all empty is treated
        // like a failure and only toasts the result message.
        if (!result.success() ||
            (shareEntity.picsInternal.size() <= 0 && shareEntity.picsExternal.size() <= 0
                && shareEntity.detailsInternal.size() <= 0 //
                && shareEntity.detailsExternal.size() <= 0)) {
          ActivityExt.toast(result.message());
          return;
        }
        // The fetched entity reaches ShareDialogFragment as a launch argument under
        // shareEntityKey, hosted in OperateActivity.
        AbsActivity.Launcher(activity, OperateActivity.class) //
            .fragment(ShareDialogFragment.class)
            .arg(ShareDialogFragment.shareEntityKey, result.data())
            .start();
      }
    });
  }

  void submitShare(final ShareModel.ShareEntity shareEntity) {
    callback.submitEntity(shareEntity, new AlListener<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
        if (result.success()) {
          callback.onEntityReady(shareEntity);
          // A failed submission fires neither callback. On success, the entity's internal and
          // external picture lists are passed as the two list arguments.
          callback.onShareSubmitted(shareEntity, shareEntity.picsInternal, shareEntity.picsExternal);
        }
      }
    });
  }

  void uploadEntity(final AbsFragment fragment, final ShareModel.ShareEntity entity) {
    callback.submitEntity(entity, new AlListener<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
      }
    });
  }

  void saveBitmap(String file, Bitmap bitmap) {
    // Stored pictures are cleared before the new image is written.
    ShareModel.clearPictures();
    ShareModel.saveImage(file, bitmap);
  }

  void saveShareImage(Context context, final Bitmap bitmap, final ShareModel.ShareEntity entity) {
    ShareModel.saveToGallery(context, bitmap, entity.url, new AlListener<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
        // The message text comes from the entity: saveSuccess when the gallery save succeeded,
        // saveFail otherwise.
        callback.showMessage(result.success() ? entity.saveSuccess : entity.saveFail);
      }
    });
  }

  void notifyShare(String block, final ShareModel.ShareEntity entity) {
    callback.onShareResult(block, entity);
  }
}
