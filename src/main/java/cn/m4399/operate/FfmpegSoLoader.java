/*
 * Obtains the ffmpeg native library at runtime and reports the result to the listener, OK on
 * success or code 3 on failure. start asks a server whether a newer build exists for the device
 * ABI, then downloads it if told to, checks its MD5 and loads it with System.load. The server
 * reply counts only if its sign, RSA-decrypted with the embedded public key, equals its md5.
 * Otherwise a recorded local file is used, or a retry/close dialog is shown. Path, md5, url and
 * time of the last good download are kept in SdkPreference. A static flag skips the whole process
 * once any instance has loaded the library.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class FfmpegSoLoader {
    /**
     * Endpoint of the upgrade query; downloadSo also sends this address as the Referer header.
     */
    private static final String ABI_LOAD_URL = "https://api.acme.example/openapiv2/abiLoad-get.html";
    /**
     * Decrypts the response sign in verifySignature; loadPublicKey strips the PEM header, footer
     * and newlines before Base64 decoding.
     */
    private static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n"
            + "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n"
            + "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n"
            + "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n"
            + "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n"
            + "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n"
            + "6QIDAQAB\n" + "-----END PUBLIC KEY-----";
    /**
     * Passed to ApiHelper.signParams to sign the upgrade request parameters.
     */
    private final static String SIGN_KEY = "YOUR_SIGN_KEY";

    private static final JULLogger LOG = JUL.getLogger("Record");
    /**
     * Process-wide, set after a successful System.load, so a later start on any new instance
     * succeeds without a network request.
     */
    private static final AtomicBoolean sLoaded = new AtomicBoolean(false);

    /**
     * Maps Build.CPU_ABI names to the code sent as the type parameter; any other ABI, such as
     * x86_64, gets no code and is reported as unsupported.
     */
    private static final Map<String, String> ABI_TYPES = new LinkedHashMap<String, String>() {
        {
            put("armeabi", "1");
            put("armeabi-v7a", "2");
            put("arm64-v8a", "3");
            put("x86", "4");
        }
    };
    /**
     * Per-instance guard for start; it is set once and never cleared, so each loader runs its load
     * sequence at most once.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    private final Activity activity;
    private final AlListener<Void> listener;
    private final SoPreferences prefs;

    // Progress dialog
    private ProgressBarDialog progressDialog;
    /**
     * Non-null while the retry dialog is open; showProgress holds the progress dialog back
     * meanwhile, and the dismiss listener clears this field and shows it.
     */
    private ConfirmDialog confirmDialog;

    public FfmpegSoLoader(Activity activity, AlListener<Void> listener) {
        prefs = new SoPreferences();
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Loads the recorded file only if its MD5 still matches the stored md5. On a mismatch, the
     * file and its whole record are erased, so hasLocalSo is false afterwards and the next request
     * sends an empty md5.
     */
    private void loadLocalSo() {
        String path = prefs.getPath2();
        String md5 = prefs.getMd5();
        LOG.d("load local so: {0} {1}", path, md5);

        if (checkMd5(path, md5)) {
            if (loadLibrary(path)) {
                onLoadSuccess();
            } else {
                onLoadFailure();
            }
        } else {
            LOG.d("local so file corruption");
            clearLocalRecord();
            onLoadFailure();
        }
    }

    private void onLoadFailure() {
        notifyFailure("failure");
    }

    private void onLoadSuccess() {
        LOG.v("ffmpeg dynamic load success");

        listener.onFinished(AlResult.OK);
    }

    /**
     * Turns the PEM text into an RSA key: markers and newlines removed, Base64 decoded, then read
     * as an X.509 encoded public key.
     */
    private PublicKey loadPublicKey()
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] buffer = Base64.decode(PUBLIC_KEY
                        .replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)"
                                , "")
                , Base64.DEFAULT);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(new X509EncodedKeySpec(buffer));
    }

    /**
     * compareAndSet lets only the first call on this instance proceed; repeated calls neither
     * request again nor call the listener again.
     */
    public void start() {
        if (loading.compareAndSet(false, true)) {
            if (sLoaded.get()) {
                onLoadSuccess();
            } else {
                requestUpgrade();
            }
        }
    }

    /**
     * Sends state, game key, ABI type code and the stored md5 (empty when nothing is recorded),
     * signed with SIGN_KEY, asking whether a new build is needed.
     */
    private void requestUpgrade() {
        String abi = Build.CPU_ABI;
        String abiType = abiTypeOf(abi);
        if (abiType == null) {
            notifyFailure(Res.getString(Res.string("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", abiType);
        params.put("md5", prefs.getMd5());
        params = ApiHelper.signParams(ABI_LOAD_URL, params, SIGN_KEY);

        Request.post().api(ABI_LOAD_URL).body(params).loggable(LOG)
                .execute(SoUpgradeResponse.class, new AlListener<SoUpgradeResponse>() {
                    @Override
                    public void onFinished(AlResult<SoUpgradeResponse> result) {
                        // A failed request and a reply whose signature does not match are treated
                        // alike: fall back to ensureReady instead of failing at once.
                        if (!result.success() || !verifySignature(result.data())) {
                            ensureReady();
                            return;
                        }
                        SoUpgradeResponse resp = result.data();
                        if (resp.isUpgrade()) {
                            // The file name includes the new md5, so each build gets its own file
                            // beside any older one.
                            String soPath = soFile(activity, abi, resp.getMd5()).getPath();
                            downloadSo(resp.getUrl(), soPath, resp.getMd5());
                        } else {
                            loadLocalSo();
                        }
                    }
                });
    }

    private void markLoaded(String path) {
        // Sets the static flag that start checks before requesting anything.
        sLoaded.set(true);
    }

    /**
     * Prefers a verified local file; without one, the retry dialog either repeats the whole
     * upgrade request or reports failure.
     */
    private void ensureReady() {
        if (hasLocalSo()) {
            loadLocalSo();
        } else {
            showFailureDialog(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        requestUpgrade();
                    } else {
                        onLoadFailure();
                    }
                }
            });
        }
    }

    private String abiTypeOf(String abi) {
        // Returns null for any ABI missing from ABI_TYPES, which requestUpgrade treats as
        // unsupported.
        return ABI_TYPES.containsKey(abi) ? ABI_TYPES.get(abi) : null;
    }

    /**
     * Builds the progress dialog once, starting at 0 of 100, and shows it unless the retry dialog
     * is open; in that case the retry dialog's dismiss listener shows it later. With an invalid
     * activity, nothing is created.
     */
    public synchronized void showProgress() {
        if (progressDialog == null) {
            if (!AlChecker.isActivityValid(activity)) {
                LOG.e("activity no valid");
                return;
            }

            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .layout(Res.layout("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                    .width(Res.dimen("m4399_dialog_width_304"))
                    .theme(Res.style("m4399.Theme.Dialog.Base"))
                    .cancelable(false)
                    .title(Res.string("m4399_ope_loading"));
            progressDialog = new ProgressBarDialog(activity, builder) {
                @Override
                protected void bindExtras() {
                    super.bindExtras();

                    setMax(100);
                    setProgress(0);
                }
            };

            if (confirmDialog == null) {
                progressDialog.show();
            }
        }
    }

    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Clearing the field lets a later showProgress build a fresh dialog.
     */
    public synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The bar's max follows the download's total. For example, 5,000,000 of 20,000,000 bytes sets
     * max 20,000,000 and progress 5,000,000, a quarter filled.
     */
    private synchronized void updateProgress(long current, long max) {
        if (progressDialog != null) {
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) current);
        }
    }

    /**
     * Only one retry dialog exists at a time: a call while one is open is ignored, and that call's
     * callback is not invoked. An invalid activity is reported as BAD, the same as choosing close.
     */
    private synchronized void showFailureDialog(final AlListener<Void> callback) {
        if (confirmDialog == null) {
            if (!AlChecker.isActivityValid(activity)) {
                LOG.e("activity no valid");
                callback.onFinished(AlResult.BAD);
                return;
            }

            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .width(Res.dimen("m4399_dialog_width_304"))
                    .title(Res.string("m4399_ope_video_edit_upgrade_library_failure_title"))
                    .cancelable(false)
                    .positiveButton(Res.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onFinished(AlResult.OK);
                        }
                    })
                    .negativeButton(Res.string("m4399_action_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onFinished(AlResult.BAD);
                        }
                    });
            confirmDialog = new ConfirmDialog(activity, builder,
                    Res.string("m4399_ope_video_edit_upgrade_library_failure_message"));
            confirmDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The field is cleared first so showFailureDialog can open again
                            // later; then any progress dialog held back by showProgress is shown.
                            confirmDialog = null;
                            showProgressDialog();
                        }
                    });

            confirmDialog.show();
        }
    }

    /**
     * Repeats the same url, path and md5 only after the user chooses retry; close reports failure.
     */
    private void retryDownload(final String url, final String path, final String md5) {
        showFailureDialog(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    downloadSo(url, path, md5);
                } else {
                    onLoadFailure();
                }
            }
        });
    }

    /**
     * Downloads to path while feeding progress to the dialog; success records and loads the file,
     * and any failure offers a retry.
     */
    private void downloadSo(final String url, final String path, final String md5) {
        AlProgress<Void> callback = new AlProgress<Void>() {
            @Override
            public void onProgress(long... progress) {
                super.onProgress(progress);

                updateProgress(progress[0], progress[1]);
            }

            @Override
            public void onFinished(AlResult<Void> ret) {
                super.onFinished(ret);

                boolean success = ret.success();
                // An MD5 mismatch is told apart only by comparing the result message with the md5
                // error string resource, so it depends on that exact text.
                boolean isMd5Failure = Res.getString(Res.string("m4399_download_error_md5"))
                        .equals(ret.message());

                if (!success || isMd5Failure) {
                    if (isMd5Failure) {
                        // The mismatching file is deleted so it is never recorded or loaded.
                        SdkFileIO.rm(path);
                    }
                    // If it is failed, retry.
                    retryDownload(url, path, md5);
                } else {
                    // saveRecord first erases the previous record and its file, then stores this
                    // one; loadLocalSo re-checks the MD5 before System.load.
                    saveRecord(url, path, md5);
                    loadLocalSo();
                }
            }
        };
        Map<String, String> headers =
                Collections.singletonMap("Referer", "https://api.acme.example/openapiv2/abiLoad-get.html");
        // TaskDownload gets the expected md5 as its third argument and reports progress and the
        // result through callback.
        new TaskDownload(callback, headers).execute(url, path, md5);
    }

    /**
     * Public-key decryption with PKCS#1 v1.5 padding recovers data that was encrypted with the
     * matching private key.
     */
    public byte[] decryptRsa(byte[] buffer) throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException {
        // RSA decrypt with public key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(buffer);
    }

    /**
     * Base64-decodes sign, RSA-decrypts it and compares the UTF-8 text with md5; any exception,
     * such as an empty or malformed sign, yields false.
     */
    private boolean verifySignature(SoUpgradeResponse resp) {
        try {
            byte[] buffer = Base64.decode(resp.getSign(), Base64.DEFAULT);
            String descryptMd5 = new String(decryptRsa(buffer), "UTF-8");
            return descryptMd5.equals(resp.getMd5());
        } catch (Throwable e) {
            LOG.e(e.getMessage());
            return false;
        }
    }


    /**
     * Files path: $INTERNAL_FILES/${ROOT_PACKAGE}/ffmpeg/ffmpeg_${ABI}_${MD5}.so
     *
     * @param context Context to get internal files directory.
     * @param abi     ABI type name on current device.
     * @param md5     MD5 string of so file.
     * @return The so file instance.
     */
    private File soFile(Context context, String abi, String md5) {
        File soDir = new File(new File(context.getFilesDir(), ProviderHub.ROOT_PACKAGE), "ffmpeg");
        // The directory is created when absent, so the download has somewhere to write.
        SdkFileIO.mkdirsIfNeed(soDir);
        return new File(soDir, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * An empty path or md5 fails before any file is read; only then does Sign.equalMd5 compare the
     * file's digest.
     */
    private boolean checkMd5(String file, String md5) {
        return AlText.nonEmpty(file, md5) && Sign.equalMd5(file, md5);
    }

    private boolean hasLocalSo() {
        return checkMd5(prefs.getPath2(), prefs.getMd5());
    }

    /**
     * Empty strings and a zero time mean no record, which makes hasLocalSo false.
     */
    private void clearLocalRecord() {
        String path = prefs.getPath2();
        if (AlText.nonEmpty(path)) {
            SdkFileIO.rm(path);
        }

        prefs.setPath("");
        prefs.setDownloadUrl("");
        prefs.setMd5("");
        prefs.setUpgradeTime(0L);
    }

    private void saveRecord(String url, String path, String md5) {
        clearLocalRecord();

        prefs.setPath(path);
        prefs.setDownloadUrl(url);
        prefs.setMd5(md5);
        prefs.setUpgradeTime(System.currentTimeMillis());
    }

    /**
     * System.load takes an absolute file path; any Throwable, such as UnsatisfiedLinkError, is
     * logged and returns false.
     */
    private boolean loadLibrary(String path) {
        try {
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            LOG.e(e.getMessage());
            return false;
        }
    }

    /**
     * Every failure reaches the listener with code 3 and the given message.
     */
    private void notifyFailure(String message) {
        LOG.d("ffmpeg dynamic load failure: {0}", message);
        listener.onFinished(new AlResult<Void>(3, false, message));
    }

    /**
     * Filled by parse from the response JSON; isSuccess accepts a reply only when code is 200 and
     * result is non-empty.
     */
    private static class SoUpgradeResponse implements ResponseModel {
        private String md5;
        private String url;
        private boolean upgrade;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int status, JSONObject content) {
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(content);
        }

        @Override
        public void parse(JSONObject content) {
            md5 = content.optString("md5");
            url = content.optString("url");
            // Only isUpgrade equal to 1 means download; a missing key or any other value means
            // keep the local file.
            upgrade = content.optInt("isUpgrade", 0) == 1;
            time = content.optString("time");
            sign = content.optString("sign");
        }
    }

    /**
     * Stores every value as a string in SdkPreference; the upgrade time is a millisecond
     * timestamp, and 0 when cleared.
     */
    private static class SoPreferences {
        private static final String KEY_PATH = "ffmpeg_so_path";
        private static final String KEY_MD5 = "ffmpeg_so_md5";
        private static final String KEY_DOWNLOAD_URL = "ffmpeg_so_download_url";
        private static final String KEY_UPGRADE_TIME = "ffmpeg_so_upgrade_time";

        public String getDownloadUrl() {
            return SdkPreference.get(KEY_DOWNLOAD_URL, "");
        }

        public String getMd5() {
            return SdkPreference.get(KEY_MD5, "");
        }

        public String getPath2() {
            return SdkPreference.get(KEY_PATH, "");
        }

        public long getUpgradeTime() {
            // Long.parseLong throws if the stored value is not a number.
            return Long.parseLong(SdkPreference.get(KEY_UPGRADE_TIME, "0"));
        }

        public void setDownloadUrl(String url) {
            SdkPreference.set(KEY_DOWNLOAD_URL, url);
        }

        public void setMd5(String md5) {
            SdkPreference.set(KEY_MD5, md5);
        }

        public void setPath(String filePath) {
            SdkPreference.set(KEY_PATH, filePath);
        }

        public void setUpgradeTime(long time) {
            SdkPreference.set(KEY_UPGRADE_TIME, String.valueOf(time));
        }
    }
}
