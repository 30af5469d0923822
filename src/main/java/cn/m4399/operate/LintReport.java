/*
 * Runs a fixed list of installation checks when the SDK starts and reports what fails: debuggable
 * state, file provider, resizeable activities, declared activities and services, requested
 * permissions and bundled assets. runChecks runs every check in order whatever earlier ones
 * return, and each failing check appends one Issue to the shared IssueCollector. reportIssues then
 * may show a dialog, sends an init.check event with the issues as JSON and logs them as text. A
 * bit mask read from a file in the main directory can force any single check to record its issue
 * regardless of the real state.
 */
package cn.m4399.operate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountInfo.LintConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks what the SDK needs at initialization, and reports the issues found.
 */
public class LintReport {
    final PackageManager packageManager;
    final String packageName;
    final int targetSdkVersion;
    final boolean debuggable;
    /**
     * Bits from loadMask: 0b1 forces the debuggable issue, 0b10 file provider, 0b100 size mode,
     * 0b1000 activities, 0b10000 services, 0b100000 permissions and 0b1000000 assets.
     */
    final int mask;
    final LintConfig config;
    final IssueCollector issues;

    /**
     * Captures the package manager, package name and target SDK once; the checks read these fields
     * rather than the context.
     */
    public LintReport(Context context, boolean debuggable, LintConfig config) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = loadMask();
        this.config = config;
        this.issues = new IssueCollector();
    }

    /**
     * Does nothing when no issue was collected. The dialog depends on config.showDialog, while the
     * event and the error log are produced for any non-empty list.
     */
    void reportIssues(Activity activity) {
        if (issues.issues.size() > 0) {
            if (config.showDialog) {
                new InitIssuesDialog(activity, issues.issues, config).show();
            }
            new EventReport().event("init.check").put("issues", issues.toJson()).report();
            AlLog.e("SDK Lint Result: %s", issues.toText(config));
        }
    }

    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + mask +
                ", output=" + issues +
                '}';
    }

    /**
     * The file holds the mask as binary digits. For example, "101" parses to 5, which sets 0b1 and
     * 0b100 and so forces the debuggable and size mode issues. An absent or empty file, or text
     * that is not binary, yields 0, and then no check is forced.
     */
    private int loadMask() {
        String flag = SdkFileIO.read(AlContext.options().mainDir() + "/sdk_lint_flag");

        try {
            if (!TextUtils.isEmpty(flag)) {
                AlLog.v("sdk lint mock flag red: %s", flag);
                return Integer.parseInt(flag.trim(), 2);
            }
        } catch (Throwable t) {
            // Just keep quiet
        }
        return 0;
    }

    /**
     * True only when every bit of flag is set in mask.
     */
    private boolean isFlagSet(int flag) {
        return (mask & flag) == flag;
    }

    void runChecks(Activity activity) {
        long startAt = System.currentTimeMillis();
        AlLog.v("Start of SdkLint: %s", this);
        List<Check> checks = new ArrayList<>();
        checks.add(new DebuggableCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeModeCheck());
        checks.add(new ActivityCheck());
        checks.add(new ServiceCheck());
        checks.add(new PermissionCheck());
        checks.add(new AssetsCheck());

        // Return values are ignored, so every check runs and all failures are collected before
        // reporting.
        for (Check check : checks) {
            check.check();
        }
        reportIssues(activity);

        AlLog.v("End of SdkLint, consumed(ms): %s", System.currentTimeMillis() - startAt);
    }

    @SuppressWarnings("UnusedReturnValue")
    private interface Check {

        /**
         * Do the verification
         *
         * @return Whether or not the check is passed.
         */
        boolean check();
    }

    static class IssueCollector {
        List<Issue> issues = new ArrayList<>();

        /**
         * Always returns false, so a check can write passed || addIssue(issue) and return false
         * exactly when an issue was recorded.
         */
        boolean addIssue(Issue issue) {
            issues.add(issue);
            return false;
        }

        /**
         * Each issue becomes an object with anchor, name and desc, placed at its index; detail
         * lines are left out. If building the array throws, the result is "{}".
         */
        String toJson() {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    Issue issue = issues.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("anchor", issue.anchor);
                    jsonObject.put("name", issue.name);
                    jsonObject.put("desc", issue.desc);
                    jsonArray.put(i, jsonObject);
                }

                return jsonArray.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Starts with config.title, then adds for each issue a line with its name and
         * docUrl#anchor, a tab-indented desc and any detail lines.
         */
        String toText(LintConfig config) {
            StringBuilder issues = new StringBuilder(config.title);
            for (int i = 0; i < this.issues.size(); i++) {
                Issue issue = this.issues.get(i);

                // Issue core info
                issues.append("\n").append(issue.name).append(": ").append(issue.anchorFor(config.docUrl));
                issues.append("\n\t").append(issue.desc);
                // Detail listed for the issue.
                if (issue.detail.length() != 0) {
                    issues.append(issue.detail);
                }
            }

            return issues.toString();
        }
    }

    static class Issue {
        private final StringBuilder detail = new StringBuilder();
        String anchor;
        String name;
        String desc;

        /**
         * name and desc are string resource ids resolved at once. args fill the desc format, as
         * FileProviderCheck does with the provider class and authority.
         */
        Issue(String anchor, int name, int desc, Object... args) {
            this.anchor = anchor;
            this.name = getString(name);
            this.desc = getString(desc, args);
        }

        /**
         * For a domain d and anchor file_provider this gives d#file_provider.
         */
        String anchorFor(String domain) {
            return domain + "#" + anchor;
        }

        /**
         * Each entry becomes its own tab-indented line in detail. Both overloads return this, so
         * the result can be passed straight to addIssue.
         */
        Issue appendAll(Iterable<? extends CharSequence> issues) {
            for (CharSequence issue : issues) {
                detail.append("\n\t").append(issue);
            }

            return this;
        }

        Issue appendAll(String[] issues) {
            for (String issue : issues) {
                detail.append("\n\t").append(issue);
            }

            return this;
        }

        private String getString(int resId, Object... args) {
            return Res.getString(resId, args);
        }
    }

    // Reports a debuggable app.
    private class DebuggableCheck implements Check {

        @Override
        public boolean check() {
            // Passes only when the app is not debuggable and bit 0b1 is clear; either condition
            // alone records the issue.
            if (!debuggable && !isFlagSet(0b1)) {
                return true;
            }

            return issues.addIssue(new Issue(
                    "debuggable_flag",
                    Res.string("m4399_ope_init_issue_debug_state_subject"),
                    Res.string("m4399_ope_init_issue_debug_state_desc")
            ));
        }
    }

    // Support of 7.x.
    private class FileProviderCheck implements Check {
        private static final String fileProviderName = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            // The expected authority is the package name plus .operate.FileProvider, for example
            // com.example.game.operate.FileProvider.
            String authorities = packageName + ".operate.FileProvider";
            Issue issue = new Issue(
                    "file_provider",
                    Res.string("m4399_ope_init_issue_file_provider_subject"),
                    Res.string("m4399_ope_init_issue_file_provider_desc"),
                    fileProviderName, authorities
            );
            // A forced flag records the issue before the target SDK test, so it is reported even
            // when targetSdkVersion is below 24.
            if (isFlagSet(0b10)) {
                return issues.addIssue(issue);
            }

            // Apps targeting below 24 pass without consulting PackageChecker.
            if (targetSdkVersion < 24) {
                return true;
            }
            return PackageChecker.isFileProviderSafe(packageManager, packageName) ||
                    issues.addIssue(issue);
        }
    }

    private class ActivitySizeModeCheck implements Check {
        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "activity_size_mode",
                    Res.string("m4399_ope_init_issue_activity_size_mode_subject"),
                    Res.string("m4399_ope_init_issue_activity_size_mode_desc")
            );
            if (isFlagSet(0b100)) {
                return issues.addIssue(issue);
            }

            // Unlike FileProviderCheck, this tests Device.SDK_INT rather than targetSdkVersion.
            // Below 24 it passes; otherwise PackageChecker.isResizeable decides.
            return Device.SDK_INT < 24 || PackageChecker.isResizeable(packageManager, packageName) ||
                    issues.addIssue(issue);
        }
    }

    // Activities the SDK needs declared.
    private class ActivityCheck implements Check {
        private final String[] activityNames = new String[]{
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "activities_required",
                    Res.string("m4399_ope_init_issue_activity_required_subject"),
                    Res.string("m4399_ope_init_issue_activity_required_desc")
            );
            if (isFlagSet(0b1000)) {
                // When forced, every listed activity is attached as detail, not only the missing
                // ones.
                return issues.addIssue(issue.appendAll(activityNames));
            }

            List<String> needs = PackageChecker.getMissingActivities(
                    packageManager, packageName, activityNames
            );
            // Only the names that PackageChecker reports as missing become detail lines.
            return needs.size() == 0 || issues.addIssue(issue.appendAll(needs));
        }
    }

    // Used by SDK.
    private class ServiceCheck implements Check {
        private final String[] serviceNames = new String[]{
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "services_required",
                    Res.string("m4399_ope_init_issue_service_required_subject"),
                    Res.string("m4399_ope_init_issue_service_required_desc")
            );
            if (isFlagSet(0b10000)) {
                return issues.addIssue(issue.appendAll(serviceNames));
            }

            List<String> needs = PackageChecker.getMissingServices(
                    packageManager, packageName, serviceNames
            );
            return needs.size() == 0 || issues.addIssue(issue.appendAll(needs));
        }
    }

    // Used by core SDK.
    private class PermissionCheck implements Check {
        private final String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.GET_TASKS
        };
        private static final String installPermission = "android.permission.REQUEST_INSTALL_PACKAGES";
        private static final String readStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "permissions_required",
                    Res.string("m4399_ope_init_issue_permission_required_subject"),
                    Res.string("m4399_ope_init_issue_permission_required_desc")
            );
            if (isFlagSet(0b100000)) {
                return issues.addIssue(issue.appendAll(permissions));
            }

            // needs collects, in order, the base permissions missing from the requested list, then
            // the install permission, then read storage.
            List<String> needs = new ArrayList<>();
            List<String> current = PackageChecker.getRequestedPermissions(packageManager, packageName);
            for (String permission : permissions) {
                if (!current.contains(permission)) {
                    needs.add(permission);
                }
            }

            // Should apply to 8.0 and above.
            if (targetSdkVersion >= Build.VERSION_CODES.O && !current.contains(installPermission)) {
                // Build.VERSION_CODES.O is 26, so any target of 26 or more that does not request
                // the install permission needs it.
                needs.add(installPermission);
            }

            // Should not apply to 13.x and above
            if (targetSdkVersion < 33 && !current.contains(readStoragePermission)) {
                // For example, target 30 lacking both permissions adds both, while target 33 adds
                // only the install permission.
                needs.add(readStoragePermission);
            }
            return needs.size() == 0 || issues.addIssue(issue.appendAll(needs));
        }
    }

    private class AssetsCheck implements Check {
        private final String[] assetPaths = new String[]{
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "assets_required",
                    Res.string("m4399_ope_init_issue_assets_required_subject"),
                    Res.string("m4399_ope_init_issue_assets_required_desc")
            );
            if (isFlagSet(0b1000000)) {
                return issues.addIssue(issue.appendAll(assetPaths));
            }

            // Only the asset paths that PackageChecker reports as missing are listed.
            List<String> needs = PackageChecker.getMissingAssets(assetPaths);
            return needs.size() == 0 || issues.addIssue(issue.appendAll(needs));
        }
    }
}
