package cn.m4399.operate;

/**
 * A new version of the game, as the upgrade check gives it to the game.
 */
public class UpgradeInfo {
    protected int code;
    protected String message;
    protected String id;
    protected String versionName;
    protected int versionCode;
    /**
     * Release time, in milliseconds.
     */
    protected long dateline;
    protected boolean isCompel;
    protected String upgradeMsg;
    protected String apkPackage;
    protected String apkMd5;
    /**
     * The size strings and the byte counts are kept apart; the getters and upgradeSize use only
     * the byte counts.
     */
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;
    /**
     * The web page to upgrade from instead.
     */
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected String tempFilePath;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    /**
     * 0: the whole APK is downloaded, 1: a patch is downloaded and merged.
     */
    protected int upgradeType;

    public boolean isCompel() {
        return isCompel;
    }

    public String apkVersionName() {
        return versionName;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    /**
     * The bytes to download: the patch's for a patch upgrade, else the APK's.
     */
    public long upgradeSize() {
        // Any type other than 1 counts as a full APK. For example, type 1 with a 3 MB patch and a
        // 40 MB APK gives the patch's 3 MB.
        return upgradeType == 1 ? patchSizeByte : apkSizeByte;
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    public long dateline() {
        return dateline;
    }

    /**
     * The getter's name differs from its field, url.
     */
    public String wapUrl() {
        return url;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public String patchMd5() {
        return patchMd5;
    }

    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public String tempFilePath() {
        return tempFilePath;
    }

    /**
     * Whether the APK or the patch is already downloaded whole.
     */
    public boolean havePreparedFile() {
        // True if either file is present, whatever upgradeType is; check the type to know which
        // file applies.
        return haveLocalApk || haveLocalPatch;
    }
}
