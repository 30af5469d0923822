/*
 * Static entry points for the upgrade flow: checking for an upgrade, showing its dialog,
 * downloading the APK or patch, and installing it. Results go back through UpgradeProgress codes
 * and messages, with 3 used for local failures such as a missing file or an installer that would
 * not start. Check, download and merge run as AsyncTasks on the shared thread pool rather than the
 * serial default. When a patch merge reports step 5, the model is switched to the merged local
 * APK.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.UpgradeStatistics;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

public class UpgradeManager {
  // 1MB in byte.
  static final float MB_BYTES = 1024 * 1024F;

  /**
   * Shared by the upgrade classes, including TaskMerge and UpgradeDialogs, under the "Upgrade"
   * tag.
   */
  static final JULLogger logger = JUL.getLogger("Upgrade");

  public static void queryUpgrade(AlListener<UpgradeModel> listener) {
    new UpgradeChecker().checkUpgradeAsync(listener);
  }

  public static void installOrMerge(final UpgradeModel info,
      final UpgradeProgress<Void> progress) {
    UpgradeStatistics.trackInstall();
    // A ready APK skips merging: step 5 is reported and the installer is launched on the temp
    // file.
    if (info.isApkReady()) {
      progress.onProgress(5L);
      if (!App.install(new File(info.tempFilePath()))) {
        progress.onFinished(3, Res.getString(
            Res.string("m4399_ope_upd_error_launch_apk_installer")), null);
      }
    } else if (info.isPatchReady()) {
      final TaskMerge taskMerge = new TaskMerge();
      // The wrapper forwards every event unchanged. TaskMerge reports 4 before merging and 5 only
      // after a successful merge, and only that 5 makes the model switch to the merged local APK.
      taskMerge.setProgressListener(new UpgradeProgress<Void>() {
        @Override public void onFinished(int code, String logs, Void data) {
          progress.onFinished(code, logs, null);
        }

        @Override public void onProgress(long... progresses) {
          progress.onProgress(progresses);

          if (progresses[0] == 5L) {
            info.useLocalApk();
          }
        }

        @Override public void onStart() {
          progress.onStart();
        }
      });
      // TaskMerge reads the old APK path first and the patch path second. It writes the merged APK
      // next to the patch, with ".patch" removed from the name.
      taskMerge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.getSourceDir(),
          info.tempFilePath());
    } else {
      progress.onFinished(3,
          Res.getString(Res.string("m4399_ope_upd_error_no_file")), null);
    }
  }

  public static void showUpgradeDialog(UpgradeModel info, DialogInterface.OnDismissListener l) {
    UpgradeDialogs.show(info, l);
  }

  public static void checkForUpdate(UpgradeProgress<UpgradeInfo> progress) {
    // CheckUpgradeTask resolves the installed APK path, its MD5 and a download directory before
    // asking UpgradeChecker.
    new CheckUpgradeTask(progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static void downloadUpdate(final UpgradeModel model, //
      final UpgradeProgress<Void> progress) {
    UpgradeStatistics.trackDownload();

    // The same temp path receives either the patch or the full APK, depending on the upgrade type.
    final String localPath = model.tempFilePath();
    AsyncTask<String, Long, AlResult<Void>> task =
        new TaskDownload(new AlProgress<Void>() {
          @Override
          public void onFinished(AlResult<Void> result) {
            int state = result.code();
            progress.onFinished(state, result.message(), result.data());
            // The model is marked downloaded only for result codes 0 and -1; the result is
            // forwarded to the caller either way.
            if (state == 0 || state == -1)
              model.markDownloaded();
          }

          @Override
          public void onProgress(long... values) {
            progress.onProgress(values);
          }

          @Override
          public void onStart() {
            progress.onStart();
          }
        });

    // Access check
    if (SdkFileIO.touchIfNeed(localPath)) {
      // Set permissions.
      SdkFileIO.chmod(localPath);
      // The download task takes the URL, the local path and the expected MD5 in that order, using
      // the patch or APK values to match the upgrade type.
      if (model.isPatchUpgrade()) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            model.patchUrl(), localPath, model.patchMd5());
      } else {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //
            model.apkUrl(), localPath, model.apkMd5());
      }
    } else {
      // If the temp file cannot be created or accessed, the task never starts and the caller gets
      // code 3 directly.
      progress.onFinished(3,
          Res.getString(Res.string("m4399_download_error_io")), null);
    }
  }
}
