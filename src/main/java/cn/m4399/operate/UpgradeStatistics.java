package cn.m4399.operate;

/**
 * Counts how games are upgraded, through the dujia statistics.
 */
public class UpgradeStatistics {
    /**
     * Upgrade through the game box: from the dialog's button.
     */
    public static final int EXTERNAL_ACTION = 0;
    /**
     * Upgrade through the game box: from its label in the upgrade dialog.
     */
    public static final int EXTERNAL_LABEL = 1;
    /**
     * Upgrade through the game box because no web page is given.
     */
    public static final int EXTERNAL_NO_WAP_URL = 2;

    /**
     * Upgrades done inside the game count their download and install apart.
     */
    public static void trackDownload() {
        DujiaReporter.report(DujiaReporter.UPDATE_INSIDE_DOWNLOAD_EVENT);
    }

    public static void trackInstall() {
        DujiaReporter.report(DujiaReporter.UPDATE_INSIDE_INSTALL_EVENT);
    }

    public static void trackWapUpdate() {
        DujiaReporter.report(DujiaReporter.UPDATE_WAP_EVENT);
    }

    /**
     * way is meant to be one of the EXTERNAL_ constants.
     */
    public static void trackExternalUpdate(int way) {
        switch (way) {
            case EXTERNAL_LABEL:
                DujiaReporter.report(DujiaReporter.UPDATE_YXH_LABEL_EVENT);
                break;
            case EXTERNAL_NO_WAP_URL:
                DujiaReporter.report(DujiaReporter.UPDATE_YXH_WAP_URL_NULL_EVENT);
                break;
            // Any other way, EXTERNAL_ACTION included, counts as an action.
            default:
                DujiaReporter.report(DujiaReporter.UPDATE_YXH_ACTION_EVENT);
        }
    }
}
