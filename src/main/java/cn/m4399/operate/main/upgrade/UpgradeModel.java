/*
 * Holds an upgrade answer and the local file state for acting on it. parse and isSuccess turn the
 * response JSON into fields. resolveLocalFiles then decides between a whole-APK and a patch
 * upgrade, marks which file is already present and picks tempFilePath. A .meta file beside the
 * downloads keeps the md5 last announced for this package, so a change of announced file removes
 * the stale one. The setters and applyResult copy request outcome fields onto the model and return
 * it for chaining.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo

        implements ResponseModel {
    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * A file counts as valid only if it exists, parses as an APK archive, has the announced
     * versionCode and matches the announced md5.
     */
    boolean isApkValid(String filePath) {
        File f = new File(filePath);
        if (!f.exists()) {
            return false;
        }
        Context ctx = AlContext.appContext();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo appInfo = pm.getPackageArchiveInfo(filePath, 0);
        return appInfo != null && appInfo.versionCode == versionCode &&
                Sign.equalMd5(f.getAbsolutePath(), apkMd5);
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    void useLocalApk() {
        haveLocalApk = true;
        // Points tempFilePath at the APK under downloadDir, so downloadDir must already be set by
        // resolveLocalFiles.
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getSourceDir() {
        return sourceDir;
    }

    /**
     * Both checks need the game-box-only flag. They differ only in whether the game box is already
     * installed.
     */
    boolean needsGameBoxInstall() {
        return gameBoxUpgrade && !AlChecker.isGameBoxInstalled();
    }

    boolean isGameBoxUpgradable() {
        return gameBoxUpgrade && AlChecker.isGameBoxInstalled();
    }

    @Override
    public boolean isSuccess(int http, JSONObject payload) {
        // Success means the payload's "code" is 200 and "result" is not empty. The HTTP status is
        // not consulted.
        JSONLint lint = new JSONLint().same(200, "code")
                .notEmpty("result");
        return lint.on(payload);
    }

    boolean isNormalUpgrade() {
        return !gameBoxUpgrade;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    @Override
    public void parse(JSONObject res) {
        id = res.optString("id");
        versionName = res.optString("version");
        versionCode = res.optInt("versioncode");
        // The server sends seconds, and these are stored as milliseconds so Date can use them
        // directly.
        dateline = res.optLong("dateline") * 1000;
        // A missing is_compel defaults to "1", so the upgrade is compelled unless the server sends
        // another value.
        isCompel = "1".equals(res.optString("is_compel", "1"));
        upgradeMsg = res.optString("applog");
        apkPackage = res.optString("packag");
        apkMd5 = res.optString("md5_file");
        apkSize = res.optString("size");
        apkSizeByte = res.optLong("size_byte");
        apkUrl = res.optString("downurl");

        patchUrl = res.optString("patch");
        patchSize = res.optString("patchSize");
        patchSizeByte = res.optLong("patchSizeByte");
        patchMd5 = res.optString("patchMd5");

        JSONObject config = res.optJSONObject("config");
        // Without a config object, url and both game box flags keep whatever values they already
        // had.
        if (config == null) {
            return;
        }

        url = config.optString("alt_url");
        gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = config.optInt("game_box_show", 0) == 1;
    }

    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxUpgrade + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxButtonVisibility +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }

    /**
     * Copies only the code and message, leaving parsed fields as they are.
     */
    public UpgradeModel applyResult(AlResult<?> result) {
        code = result.code();
        message = result.message();
        return this;
    }

    String getMetaPath() {
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    public boolean isRequestOk() {
        return code == 200;
    }

    /**
     * Sets the flag for whichever file the resolved upgradeType downloads: the patch for type 1,
     * the APK otherwise.
     */
    void markDownloaded() {
        if (upgradeType == 1) haveLocalPatch = true;
        else haveLocalApk = true;
    }

    /**
     * Must run after parse, since paths are built from apkPackage and checked against the
     * announced md5s. Files are <dir>/<package>.apk and <dir>/<package>.apk.patch.
     */
    void resolveLocalFiles(String outputDir) {
        downloadDir = outputDir;
        String prefix = outputDir + File.separator + apkPackage;
        String apkFile = prefix + ".apk";
        String patchFile = prefix + ".apk.patch";

        // The assignment inside the condition records whether a valid APK is already present. If
        // so, a normal upgrade installs it and the patch logic is skipped.
        if (haveLocalApk = isApkValid(apkFile)) {
            upgradeType = 0; // Upgrade normally.
            tempFilePath = apkFile;
        } else {
            // The md5 from the previous resolve, compared below to tell whether the announced file
            // changed.
            String olderMd5 = SdkFileIO.read(getMetaPath());
            if (!TextUtils.isEmpty(patchUrl)) {
                upgradeType = 1; // Upgrade by patch.
                // A patch download removes any leftover APK. haveLocalPatch is true only when the
                // existing patch file matches patchMd5.
                haveLocalPatch = Sign.equalMd5(patchFile, patchMd5);
                SdkFileIO.rm(apkFile);
                tempFilePath = patchFile;

                // Newer md5 has come. We should remove the older patch.
                if (!patchMd5.equals(olderMd5)) {
                    // The patch file is removed and the meta is rewritten with the new md5. A
                    // patch kept from before therefore survives only while the announced md5 stays
                    // the same.
                    SdkFileIO.rm(patchFile);
                    SdkFileIO.write(getMetaPath(), patchMd5);
                }
            } else {
                // If old patch file had existed, remove it.
                upgradeType = 0;
                SdkFileIO.rm(patchFile);
                tempFilePath = apkFile;

                // A stale APK is removed when the announced APK md5 differs from the one recorded
                // in the meta file, and the new md5 is recorded.
                if (!apkMd5.equals(olderMd5)) {
                    SdkFileIO.rm(apkFile);
                    // Save the current file's md5 for clearing rubbish when
                    // server upgrade again.
                    SdkFileIO.write(getMetaPath(), apkMd5);
                }
            }
        }
    }

    boolean isPatchReady() {
        return haveLocalPatch;
    }

    boolean isApkReady() {
        return haveLocalApk;
    }
}
