package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

/**
 * Base thread for checking upgrade. Collects the current APK file, its MD5 and the download
 * directory for the check.
 */
class CheckUpgradeTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {
  private final UpgradeProgress<UpgradeInfo> progress;

  CheckUpgradeTask(UpgradeProgress<UpgradeInfo> progress) {
    this.progress = progress;
  }

  @Override
  protected void onPostExecute(AlResult<UpgradeModel> result) {
    progress.onFinished(result.code(), result.message(), result.data());
  }

  @Override
  protected void onPreExecute() {
    progress.onStart();
  }

  @Override
  protected AlResult<UpgradeModel> doInBackground(Void... params) {
    String apkPath = getSourcePath();
    // Without the installed APK path there is nothing to diff or hash, so the check stops with
    // code 3.
    if (apkPath == null) return new AlResult<>(3, false, Res.string("m4399_ope_upd_check_source_error"));

    String dstDirPath = resolveDownloadDir(apkPath);
    // The MD5 of the installed APK is sent with the check, presumably so a matching patch can be
    // chosen.
    return UpgradeChecker.checkUpgrade(apkPath, Sign.md5(new File(apkPath)), dstDirPath);
  }

  private String getSourcePath() {
    ApplicationInfo app = App.applicationInfo();
    return app != null ? app.sourceDir : null;
  }

  /**
   * Directory to store the downloaded APK file.
   *
   * @param apkPath path of current APK file
   * @return the directory
   */
  private String resolveDownloadDir(String apkPath) {
    String programName = AlContext.options().sdkProgramName;
    Context context = AlContext.appContext();
    // Try to use the external storage at first.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      File dir = context.getExternalFilesDir(null);
      if (dir != null && dir.exists()) {
        // Available disk size > APK size * 1.5 ? (both in MB)
        StatFs sf = new StatFs(dir.getPath());
        // Both sizes are in MB by shifting: 20 bits for bytes to MB, and 10 bits each on block
        // count and block size. For 50 MB available and a 30 MB APK, 50 > 45 holds, so external
        // storage is used.
        long apkSize = new File(apkPath).length() >> 20;
        long freeSize = (sf.getAvailableBlocks() >> 10) * (sf.getBlockSize() >> 10);
        // Files under 1 MB round to 0 MB, so any free space above 0 MB passes the check.
        if (freeSize > apkSize * 1.5) {
          // The external directory is returned without being created here, unlike the cache
          // fallback.
          return dir.getAbsolutePath() + File.separator + programName;
        }
      }
    }

    // Use cache directory by default.
    String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator + programName;
    // The cache fallback is created and given permissions before use.
    SdkFileIO.mkdirs(cacheDir);
    SdkFileIO.chmod(cacheDir);
    return cacheDir;
  }
}
