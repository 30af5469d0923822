/*
 * Asks the upgrade API whether a newer build exists and wraps the answer in an UpgradeModel. The
 * static checkUpgrade blocks on the request, sends the source file's md5 and resolves local
 * download files. checkUpgradeAsync reports back through a listener instead. When the async result
 * carries an unexpected code, the user gets a dialog whose retry button runs the async check again
 * with the same listener.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

class UpgradeChecker {
    private static final String CHECK_URL = "https://api.example/openapiv2/check-upgrade.html";

    /**
     * Blocking check. On success, the parsed model gets the source dir and md5 and inspects
     * outputDir for already-downloaded files. On failure, an empty model is used instead. Either
     * way, the request's code and message are copied onto the returned model.
     */
    static AlResult<UpgradeModel> checkUpgrade(String sourceDir, String sourceMd5,
                                               String outputDir) {
        // 1. Prepare the request's params.
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("versioncode", String.valueOf(App.versionCode()));
        params.put("md5File", sourceMd5);

        // 2. Check out whether the upgrade is available.
        AlResult<UpgradeModel> r = Request.post()
                .api(UpgradeChecker.CHECK_URL)
                .body(params)
                .loggable(UpgradeManager.logger)
                .execute(UpgradeModel.class);

        // 3. Apply request's result to upgrade model.
        UpgradeModel upgradeModel = r.success() ? r.data() : new UpgradeModel();
        // Local files are resolved only for a parsed model, since an empty model has no package
        // name or md5 to build file paths from.
        if (r.success()) {
            upgradeModel.setSourceDir(sourceDir)
                    .setSourceMd5(sourceMd5)
                    .resolveLocalFiles(outputDir);
        }
        // This runs on both branches, so callers can read the outcome from the model alone.
        upgradeModel.setCode(r.code()).setMessage(r.message());
        return new AlResult<>(r, upgradeModel);
    }

    void checkUpgradeAsync(final AlListener<UpgradeModel> listener) {
        // 1. Prepare the request's params.
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("versioncode", String.valueOf(App.versionCode()));

        // 2. Check out whether the upgrade is available.
        Request.post()
                .api(UpgradeChecker.CHECK_URL)
                .body(params)
                .execute(UpgradeModel.class, new AlListener<UpgradeModel>() {
                    @Override
                    public void onFinished(AlResult<UpgradeModel> result) {
                        // Prompt a network error to the user.
                        int code = result.code();
                        // Only codes 610, 10501 and 200 reach the listener. Any other code opens
                        // the retry dialog, and the listener hears nothing until a later attempt
                        // returns one of these three.
                        if (code == 610
                                || code == 10501
                                || code == 200) {
                            // Apply result to the UpgradeModel
                            UpgradeModel model = result.success() ?
                                    result.data() : new UpgradeModel();
                            model.applyResult(result);
                            listener.onFinished(new AlResult<>(result, model));
                            return;
                        }

                        // An error has occurred. We should retry or quit.
                        showCheckError(result.message(), listener);
                    }
                });
    }

    /**
     * The dialog's only button dismisses it and repeats checkUpgradeAsync, so this can loop as
     * long as the user keeps retrying.
     */
    private void showCheckError(String reason, final AlListener<UpgradeModel> listener) {
        new ConfirmDialog(ProviderHub.getInstance().getActivity(), new AbsDialog.Builder()
                .title(Res.string("m4399_ope_upd_check_error"))
                .positiveButton(Res.string("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkUpgradeAsync(listener);
                            }
                        }), reason).show();
    }
}
