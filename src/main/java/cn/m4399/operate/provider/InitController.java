/*
 * Runs the startup configuration handshake and turns its failures into dialogs. start creates an
 * InitTask, which on a background executor sends the init, feature-switch and config requests in
 * that order and reports back on the main thread. On success, requestInit stores the AccountInfo
 * in config, which ProviderHub reads as its config data. A network failure opens a retry dialog
 * whose retry passes through CheckThrottle and re-runs the same task, so steps that already
 * succeeded are skipped. Any other failure opens a dialog that can only end the flow with the
 * failed result.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.CheckThrottle;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

public class InitController {
    /**
     * Null until an init succeeds; ProviderHub.getConfigData and getServerSettings read it.
     */
    AccountInfo config;


    /**
     * Replaced on every start, which discards cached step results. Retries go through requestInit
     * and reuse the same task.
     */
    InitTask task;

    public void start(final Activity activity, final AlListener<AccountInfo> listener) {
        this.task = new InitTask();
        requestInit(activity, listener);
    }

    final void requestInit(final Activity activity, final AlListener<AccountInfo> listener) {
        // The wrapped listener is called on success, or once the user ends the flow from a dialog,
        // never directly with a failure.
        this.task.start(new AlListener<AccountInfo>() {
            @Override
            public void onFinished(AlResult<AccountInfo> result) {
                if (result.success()) {
                    config = result.data();
                    listener.onFinished(result);
                    return;
                }

                if (result.isNetworkError()) {
                    showRetryDialog(activity, listener, result);
                } else {
                    showQuitDialog(activity, listener, result);
                }
            }
        });
    }

    private void showQuitDialog(Activity activity, final AlListener<AccountInfo> listener, final AlResult<?> result) {
        // The dialog title is the failure message, and the only button passes the original failure
        // back to the caller.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder().title(result.message()).positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onFinished(new AlResult<AccountInfo>(result));
            }
        }));

        dialog.show();
    }

    /**
     * Show network error dialog with retry.
     *
     * @param activity Current activity.
     * @param listener Listener of requesting result.
     * @param result   Response result.
     */
    private void showRetryDialog(final Activity activity, final AlListener<AccountInfo> listener, final AlResult<?> result) {
        AbsDialog.Builder builder = new AbsDialog.Builder();

        // Retry keeps this dialog open until the retried request completes; RetryResultListener
        // then dismisses it.
        builder.positiveButton(Res.string("m4399_ope_retry"), new RetryClickListener(this, activity, listener));

        // Requires OperateCenter to hold a config at this point.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            // 云游戏：取消并返回 BAD 结果
            builder.negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    listener.onFinished(new AlResult<AccountInfo>(AlResult.BAD));
                }
            });
        } else {
            // 非云游戏：退出，返回失败请求的结果
            builder.negativeButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onFinished(new AlResult<AccountInfo>(result));
                }
            });
        }

        new NetworkErrorDialog(activity, builder).show();
    }


    /**
     * Holds the controller, the activity and the original listener, so a retry can re-enter
     * requestInit with them. The listener is a raw type and is only passed on.
     */
    static class RetryClickListener implements DialogInterface.OnClickListener {
        final InitController outer;
        final Activity activity;
        final AlListener listener;

        RetryClickListener(InitController outer, Activity activity, AlListener listener) {
            this.outer = outer;
            this.activity = activity;
            this.listener = listener;
        }


        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // The retry starts only when CheckThrottle reports success to RetryConfirmListener.
            CheckThrottle.check(new RetryConfirmListener(this, dialog));
        }

    }

    static class RetryConfirmListener implements AlListener<Void> {
        final RetryClickListener retryClick;
        final DialogInterface dialog;

        RetryConfirmListener(RetryClickListener retryClick, DialogInterface dialog) {
            this.retryClick = retryClick;
            this.dialog = dialog;
        }

        @Override
        public void onFinished(AlResult<Void> result) {
            // On a throttled or failed check nothing happens, so the dialog stays up and the user
            // can press retry again.
            if (result.success()) {
                // The result goes to RetryResultListener rather than straight to the caller, so
                // the dialog can be closed first.
                retryClick.outer.requestInit(retryClick.activity, new RetryResultListener(this));
            }
        }

    }

    static class RetryResultListener implements AlListener<AccountInfo> {
        final RetryConfirmListener confirm;

        RetryResultListener(RetryConfirmListener confirm) {
            this.confirm = confirm;
        }

        @Override
        public void onFinished(AlResult<AccountInfo> result) {
            // A failure arrives only once the dialog that the failed retry opened has ended the
            // flow, so this dialog is closed in either case.
            confirm.dialog.dismiss();
            // Each nested retry wraps the previous listener, so every open dialog is closed in
            // turn and the caller gets exactly one final result.
            confirm.retryClick.listener.onFinished(result);
        }

    }

    static class SwitchResponse implements ResponseModel {
        JSONObject data;

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Success needs code 200 and a non-empty result field; a 200 response without result
            // counts as a failure.
            return new JSONLint().same(200, "code").notEmpty("result").on(response);
        }

        @Override
        public void parse(JSONObject response) {
            // The whole response is kept, not just result, and a null response becomes an empty
            // object so data is never null.
            data = response == null ? new JSONObject() : response;
        }
    }

    private static class InitResponse implements ResponseModel {
        boolean encryptEnv;
        JSONObject sdkCheck;

        JSONObject getSdkCheck() {
            return null == sdkCheck ? new JSONObject() : sdkCheck;
        }

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Only the code is checked; both parsed fields are optional.
            return new JSONLint().same(200, "code").on(response);
        }

        @Override
        public void parse(JSONObject response) {
            if (response != null) {
                // Any value other than 1, or a missing key, leaves encryption off.
                encryptEnv = response.optInt("env_encrypt", 0) == 1;
                sdkCheck = response.optJSONObject("sdk_check");
            }
        }
    }

    /**
     * One instance is reused across retries. Its three response fields record which steps have
     * already completed.
     */
    private static class InitTask implements Runnable {
        private static final String INIT_URL = "https://api.example/openapiv2/conf-init.html";
        private static final String CONF_URL = "https://api.example/openapiv2/conf.html";
        private static final String SWITCH_URL = "https://api.example/openapiv2/func-switch.html";
        private final Request initRequest;
        private final Request configRequest;
        private final Request switchRequest;
        private final Handler handler;
        private AlListener<AccountInfo> listener;

        InitResponse initResponse;
        AccountInfo configResponse;
        SwitchResponse switchResponse;

        InitTask() {
            // Results are posted to the main looper, so listeners and dialogs run on the UI
            // thread.
            handler = new Handler(Looper.getMainLooper());
            // The init body is built once, here, so it holds the version and channel as they were
            // when the task was created.
            initRequest = Request.post().api(INIT_URL).body(
                    "data", ProviderHub.getInstance().deviceProvider.buildVersionJson());

            switchRequest = Request.post().api(SWITCH_URL);
            configRequest = Request.post().api(CONF_URL);
        }

        // 依次请求 init、功能开关、基本配置，已成功的步骤在重试时跳过
        @Override
        public void run() {
            DeviceProvider deviceProvider = ProviderHub.getInstance().deviceProvider;
            if (null == initResponse) {
                AlResult<InitResponse> result = initRequest.execute(InitResponse.class);
                if (!result.success()) {
                    notifyFailure(result);
                    return;
                }

                initResponse = result.data();
                // This must be set before getUidParams below, so the switch and config requests
                // follow the server's encryption flag.
                deviceProvider.encryptEnabled = initResponse.encryptEnv;
            }

            // Recomputed on every run, so a retry sends the current uid, user and network state.
            ChainedMap<String, String> params = deviceProvider.getUidParams();

            if (null == switchResponse) {
                switchRequest.body(params);
                AlResult<SwitchResponse> result = switchRequest.execute(SwitchResponse.class);
                if (!result.success()) {
                    // Failures of the switch and config steps are reported as events, while a
                    // failed init step is not.
                    reportFailure(params, result);
                    notifyFailure(result);
                    return;
                }

                switchResponse = result.data();
            }

            if (null == configResponse) {
                configRequest.body(params);
                AlResult<AccountInfo> result = configRequest.execute(AccountInfo.class);
                if (!result.success()) {
                    reportFailure(params, result);
                    notifyFailure(result);
                    return;
                }

                configResponse = result.data();
                // 在基本配置请求时，将 sdk_check 携带进去
                configResponse.setSdkCheck(initResponse.getSdkCheck());
            }

            notifySuccess();
        }

        void start(AlListener<AccountInfo> listener) {
            // Each start replaces the listener, so only the latest caller is notified.
            this.listener = listener;
            AlContext.executor().submit(this);
        }

        private void notifyFailure(final AlResult<?> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(new AlResult<AccountInfo>(result));
                }
            });
        }

        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Switch data is attached here on the main thread, just before the single
                    // success callback.
                    configResponse.setSwitchData(switchResponse.data);
                    listener.onFinished(new AlResult<>(AlResult.OK, configResponse));
                }
            });
        }

        private void reportFailure(Map<String, String> params, AlResult<?> result) {
            // Null results and network errors are not reported. Only server-side failures become
            // an init.config event carrying the request params, code and message.
            if (null == result || result.isNetworkError()) {
                return;
            }

            new EventReport().event("init.config").params(params).code(result.code()).message(result.message()).report();
        }
    }

}
