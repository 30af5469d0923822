/*
 * Robolectric tests of the upgrade flow. doCheck asks the back end for a release, and doDownload
 * fetches a patch or a whole apk. doInstall merges a patch into the installed apk and starts the
 * system installer through the SDK's FileProvider. Releases are built from the apk the tests run
 * on: newerApk adds one entry so the new apk differs, and passing the installed apk as a base lets
 * the back end offer a patch. Progress records each step's stages and final callback, and await
 * polls until onFinished has set a code. The last test drives the same flow from the dialog that
 * init shows, and FileProvider's static cache is cleared around every test.
 */
package cn.m4399.operate.main.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.backend.Backend.json;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubs.backend.Backend;
import stubs.backend.MainRoutes;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Holds the back end for this test, through which releases are published and the init flag is
     * set.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.backend();
        // The @After method only runs once a test has ended, so the cache is also cleared here,
        // before this test's first use of FileProvider.
        forgetFileProviderPaths();
    }

    /** FileProvider keeps the paths of the data folder of the test that used it first for the whole run. */
    @After
    public void forgetFileProviderPaths() throws Exception {
        // sCache is a static field, so get(null) reads it; clearing it makes the provider read its
        // paths again from this test's application.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** What an upgrade step told the game. */
    static class Progress<T> extends UpgradeProgress<T> {
        /**
         * Holds the first value of each onProgress call, in order; a patch install is expected to
         * give 4 then 5, a whole apk only 5.
         */
        final List<Long> stages = new ArrayList<>();
        /**
         * An Integer, so that null means onFinished has not run yet, which is distinct from
         * success code 0.
         */
        Integer code;
        String message;
        T data;

        @Override
        public void onProgress(long... progress) {
            // Only the first value of each call is kept; a call with no values would throw
            // ArrayIndexOutOfBoundsException.
            stages.add(progress[0]);
        }

        @Override
        public void onFinished(int code, String message, T data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    /** The game's installed apk (the resource apk the tests run on), and a newer one: the same with one more file. */
    private static byte[] installedApk() throws Exception {
        // Under Robolectric, sourceDir points to the resource apk the tests run on; its bytes act
        // as the installed version and as the base for patches.
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath());
    }

    /**
     * Copies each entry's name and bytes into a fresh zip (entry times and compression settings
     * are not carried over), then appends assets/version.txt holding the version. The result is a
     * valid zip that differs from the input.
     */
    private static byte[] newerApk(byte[] apk, String version) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(apk));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // getNextEntry returns null after the last entry, and readAllBytes reads only the
            // current entry up to its end.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(in.readAllBytes());
            }
            // If the input already had this entry, ZipOutputStream would throw a ZipException for
            // the duplicate name.
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(version.getBytes());
        }
        return out.toByteArray();
    }

    private static <T> Progress<T> await(Progress<T> progress) throws Exception {
        TestSdk.await(() -> progress.code != null);
        return progress;
    }

    @Test
    public void patchUpgradeIsCheckedDownloadedAndMergedIntoTheNewApk() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "2001");
        byte[] installed = installedApk();
        byte[] newer = newerApk(installed, "2.0");
        // A version code one above the app's makes the release newer; the false argument appears
        // as isCompel() == false, and the installed apk as base lets a patch be served.
        MainRoutes.release(backend, new MainRoutes.Release(App.versionCode() + 1, "2.0", false, newer, installed));

        Progress<UpgradeInfo> check = new Progress<>();
        OperateCenter.getInstance().doCheck(activity, check);
        UpgradeInfo info = await(check).data;
        // The check reports success as 200, while download uses 0; each step has its own codes.
        assertEquals(200, (int) check.code);
        assertEquals("2.0", info.apkVersionName());
        assertFalse(info.isCompel());
        // The installed apk is the release's base: a patch, smaller than the apk, is what gets downloaded.
        assertTrue(info.upgradeSize() < info.apkSizeByte());
        assertEquals(newer.length, info.apkSizeByte());

        Progress<Void> download = new Progress<>();
        OperateCenter.getInstance().doDownload(info, download);
        assertEquals(0, (int) await(download).code);
        assertTrue(info.tempFilePath().endsWith(".apk.patch"));

        Progress<Void> install = new Progress<>();
        OperateCenter.getInstance().doInstall(info, install);
        // The merge runs in the background, so the test waits for stage 5 before comparing the
        // list of stages.
        TestSdk.await(() -> install.stages.contains(5L));
        assertEquals("[4, 5]", install.stages.toString());
        assertArrayEquals(newer, Files.readAllBytes(new File(info.tempFilePath()).toPath()));
        // The installer intent is started from the application context, so its shadow is the one
        // queried.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The apk is passed to the installer as a content URI of the SDK's FileProvider authority
        // rather than as a file path.
        assertEquals("cn.m4399.operate.operate.FileProvider", installer.getData().getAuthority());
        // Handing the apk to the installer does not call onFinished, so the code stays null.
        assertNull(install.code);
    }

    @Test
    public void wholeApkForAnotherInstalledApkAndAWrongMd5LeavesNothingToInstall() throws Exception {
        Activity activity = TestSdk.activity();
        TestSdk.initWithUser(activity, "2002");
        byte[] newer = newerApk(installedApk(), "3.0");
        // Two versions ahead, forced and with no base, so the download is the whole apk and
        // upgradeSize equals its length.
        MainRoutes.Release release = MainRoutes.release(backend,
                new MainRoutes.Release(App.versionCode() + 2, "3.0", true, newer, null));

        Progress<UpgradeInfo> check = new Progress<>();
        OperateCenter.getInstance().doCheck(activity, check);
        UpgradeInfo info = await(check).data;
        assertTrue(info.isCompel());
        assertEquals(newer.length, info.upgradeSize());
        // A download cut off earlier left half the apk; the back end answers its range with the whole apk.
        File kept = new File(info.tempFilePath());
        // The download folder may not exist before the first download, so it is created for the
        // partial file.
        kept.getParentFile().mkdirs();
        // Half of the apk is left as a partial file; the download still ends with exactly the new
        // apk, so its bytes are not appended after the kept half.
        Files.write(kept.toPath(), Arrays.copyOf(newer, newer.length / 2));
        Progress<Void> download = new Progress<>();
        OperateCenter.getInstance().doDownload(info, download);
        assertEquals(0, (int) await(download).code);
        Progress<Void> install = new Progress<>();
        OperateCenter.getInstance().doInstall(info, install);
        // A whole apk needs no merge, so only stage 5 is reported, and it is read here without
        // waiting.
        assertEquals("[5]", install.stages.toString());
        assertArrayEquals(newer, Files.readAllBytes(new File(info.tempFilePath()).toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // The back end announces an md5 the apk does not have: the download fails and its file is gone.
        release.announcedMd5 = "0123456789abcdef0123456789abcdef";
        // The change to announcedMd5 only reaches the SDK through a new check, which gives a fresh
        // UpgradeInfo.
        Progress<UpgradeInfo> recheck = new Progress<>();
        OperateCenter.getInstance().doCheck(activity, recheck);
        UpgradeInfo wrong = await(recheck).data;
        Progress<Void> failed = new Progress<>();
        OperateCenter.getInstance().doDownload(wrong, failed);
        // Code 3 together with the md5 message, and the downloaded file deleted, mark the
        // mismatch.
        assertEquals(3, (int) await(failed).code);
        assertEquals(Res.getString(Res.string("m4399_download_error_md5")), failed.message);
        assertFalse(new File(wrong.tempFilePath()).exists());
        Progress<Void> nothing = new Progress<>();
        // With no file at tempFilePath, install ends at once with code 3 and the no-file message.
        OperateCenter.getInstance().doInstall(wrong, nothing);
        assertEquals(3, (int) nothing.code);
        assertEquals(Res.getString(Res.string("m4399_ope_upd_error_no_file")), nothing.message);
    }

    /**
     * Sets the config and starts init without waiting; the tests read the result's calls field to
     * see whether init has finished.
     */
    private static TestSdk.InitResult startInit(Activity activity) {
        TestSdk.InitResult result = new TestSdk.InitResult();
        OperateCenter.getInstance().setConfig(TestSdk.config(activity));
        OperateCenter.getInstance().init(activity, result);
        return result;
    }

    /**
     * Returns null when the layout has no such view, which is how the forced dialog's missing
     * negative button is detected.
     */
    private static String text(Dialog dialog, String id) {
        TextView view = dialog.findViewById(Res.id(id));
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void initShowsTheUpgradeAndGoesOnOnlyWhenAnOptionalOneIsPutOff() throws Exception {
        // The upgrade flag in the init config makes init check for a release and show the dialog
        // before it reports back.
        backend.state.put("init.config", json("flags", json("upgrade", true)));
        Activity activity = TestSdk.activity();
        MainRoutes.release(backend, new MainRoutes.Release(1, "1.1", true, newerApk(installedApk(), "1.1"), null));
        TestSdk.InitResult forced = startInit(activity);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals("立即更新", text(dialog, "m4399_id_tv_positive"));
        // Forced: no way to put it off, and the start waits.
        assertNull(text(dialog, "m4399_id_tv_negative"));
        // For a forced upgrade the back key does not dismiss the dialog, and init has still not
        // called back.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(0, forced.calls);

        // The back end is fetched again for the second scenario, and the upgrade flag is put again
        // right after.
        TestSdk.backend();
        backend.state.put("init.config", json("flags", json("upgrade", true)));
        byte[] installed = installedApk();
        MainRoutes.release(backend, new MainRoutes.Release(1, "1.2", false, newerApk(installed, "1.2"), installed));
        Activity game = TestSdk.activity();
        TestSdk.InitResult optional = startInit(game);
        // The forced dialog from the first part is still on record, so the test waits for a
        // different UpgradeDialog.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        Dialog later = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.2", text(later, "m4399_id_tv_dialog_title"));
        assertEquals(0, optional.calls);
        // Upgrading from the dialog: checked, downloaded, merged and handed to the installer.
        later.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // The first click runs the check; the button label changing to the download label means
        // the download can start.
        TestSdk.await(() -> "立即下载".equals(text(later, "m4399_id_tv_positive")));
        later.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // On a mobile network the download waits for the player's go-ahead.
        Dialog traffic = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，继续下载将消耗流量", text(traffic, "m4399_component_tv_message"));
        traffic.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        TestSdk.await(() -> {
            // Each round moves the main looper one second forward so the download and merge work
            // posted with delays comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Init still has not reported back while the upgrade runs.
        assertEquals(0, optional.calls);
        // Putting the optional upgrade off is what lets init go on: its result is called exactly
        // once and the dialog closes.
        later.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        TestSdk.await(() -> optional.calls == 1);
        assertFalse(later.isShowing());
    }
}
