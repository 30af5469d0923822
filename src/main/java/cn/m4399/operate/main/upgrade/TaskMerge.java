package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

/** AsyncTask for apply the patch. */
class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
  /**
   * Set in doInBackground and read in onPostExecute; AsyncTask orders these so the value is
   * visible there.
   */
  private String destPath;
  UpgradeProgress<Void> progressListener;

  public void setProgressListener(UpgradeProgress<Void> listener) {
    this.progressListener = listener;
  }

  @Override
  protected void onPreExecute() {
    // Progress values act as stage codes: 4 when merging starts, 5 when the merged APK is ready.
    if (progressListener != null) progressListener.onProgress(4L);
  }

  @Override
  protected void onPostExecute(AlResult<Void> result) {
    // Without a listener nothing is reported, and a failed merge leaves its output file in place.
    if (progressListener == null) {
      UpgradeManager.logger.v("Patch merge finished, bug progress listener is null");
      return;
    }

    if (result.success()) {
      // Notify the handler.
      progressListener.onProgress(5L);
      // Launch the installer for the merged APK.
      if (!App.install(new File(destPath))) {
        String errorMsg =
            Res.getString(Res.string("m4399_ope_upd_error_launch_apk_installer"));
        // Code 3 reports that the installer could not be started; the merged file is kept.
        progressListener.onFinished(3, errorMsg, null);
      }
    } else {
      // Tell that the upgrade failed.
      progressListener.onFinished(result.code(), result.message(), null);
      // A failed merge deletes the partial output; destPath is null when the access check failed
      // before it was set.
      if (destPath != null) SdkFileIO.rm(destPath);
    }
  }

  @Override
  protected AlResult<Void> doInBackground(String... params) {
    final String apkFilePath = params[0];
    final String patchFilePath = params[1];
    // params[0] is the installed APK and params[1] the downloaded patch, matching the order used
    // by installOrMerge.
    if (!SdkFileIO.accessible(patchFilePath) || !SdkFileIO.accessible(apkFilePath)) {
      return new AlResult<>(1, false, Res.string("m4399_ope_upd_error_file_access"));
    }

    // The generated full APK.
    destPath = patchFilePath.replace(".patch", "");
    // Any earlier output is removed first so the native merge always writes into a fresh file.
    SdkFileIO.rm(destPath);
    // Access check.
    if (!SdkFileIO.touchIfNeed(destPath)) {
      return new AlResult<>(1, false, Res.string("m4399_ope_upd_error_merge_io"));
    }
    // Set permissions.
    SdkFileIO.chmod(destPath);
    // Apply patch now.
    UpgradeManager.logger.v(
        "patchPath: {0}, sourcePath: {1}, destPath: {2}", patchFilePath, apkFilePath, destPath);
    int code = applyPatch(patchFilePath, apkFilePath, destPath);
    // Code 1 means a file or IO problem before merging, code 2 a non-zero result from the native
    // merge.
    if (code != 0) return new AlResult<>(2, false, Res.string("m4399_ope_upd_error_merge_xdelta3"));
    return AlResult.OK;
  }

  /**
   * Accesses a JNI API
   *
   * @param patchPath The file of patch.
   * @param sourcePath The file of old APK.
   * @param destPath The file to store the new APK that is to be generated.
   * @return 0 success, otherwise failure
   */
  public native static int applyPatch(String patchPath, String sourcePath, String destPath);
}
