/*
 * Runs the anti-addiction heartbeat round trip for the logged-in user. requestHeartbeat sends the
 * game key, user, token and the duration reported by the AntiEventSink. Each response then passes
 * a no-network retry, an optional MD5 signature check and JSON parsing before
 * handleHeartbeatResult acts on the server code. Results drive the sink: they stop, pause or
 * resume its timer, change the interval, and push popups, one of which may be held in
 * pendingAction until finishPendingAction releases it. Failure codes count toward a rule-driven
 * confirm dialog whose buttons can retry, quit or close it. The token, retry counters and dialog
 * state are shared across calls, and a lifecycle callback re-sends the heartbeat when the game
 * activity comes back.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.CheckThrottle;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.Notice;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.ServerSettings;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONObject;

public class AntiHeartbeat {

    private static final String HEARTBEAT_URL = "https://apps.4399.com/online/heartbeat";
    /**
     * Receives every timer command and popup produced here; its getState() value is sent as the
     * duration.
     */
    private final AntiEventSink delegate;
    /**
     * Server-issued token; empty until a response carries one, and cleared on a user change,
     * reset() or code 402.
     */
    private String token = "";
    /**
     * Falls back to 75 when server settings have no heartbeat section, and is replaced by any
     * positive, different interval from a response.
     */
    int heartbeatInterval; // 实际心跳间隔
    /**
     * Code of the last parsed response, 3 when the JSON has no code field.
     */
    int responseCode;

    // 防沉迷内部规则检测弹框次数
    private int dialogAttempts;
    /**
     * Set when the dialog's show listener fires, and cleared by handleResultCode at once, even
     * though the real close is delayed by 800 ms.
     */
    boolean dialogShowing;
    /**
     * Latest rule dialog; each showConfirmDialog replaces it, and handleResultCode dismisses it on
     * every result.
     */
    private DelayedDismissDialog confirmDialog;
    // 是否有已弹出的浮窗
    boolean hasPendingAction;
    // 当前被挂起的浮窗
    private Notice pendingAction;
    /**
     * Lets the non-blocking code-202 branch run only once until reset() clears it.
     */
    private boolean handledOnce;
    // 请求心跳网络失败次数
    private int networkRetries;
    /**
     * Once set, registerLifecycle never registers again.
     */
    private ActivityLifecycle lifecycleCallback;
    /**
     * User of the latest request; no-network retries, dialog retries and reportDuration reuse it.
     */
    private UserModel currentUser;
    /**
     * Token flag of the latest request, reused by the no-network and dialog retries.
     */
    boolean useToken;
    /**
     * 防沉迷错误 ID
     */
    private String errorReason;
    /**
     * Extra text for the event report, set only on signature failures.
     */
    private String errorDetail;

    /**
     * 最近一次暂停的 Activity，与重新启动的游戏 Activity 相同时重新发送心跳
     */
    private String lastActivityName = "";
    /**
     * -1 means no user; refreshUserId replaces it with the parsed uid.
     */
    private long userId = -1;

    /**
     * The interval is read from server settings only here; later changes come from responses.
     */
    AntiHeartbeat(AntiEventSink delegate) {
        this.heartbeatInterval = getProvider().getServerSettings().heartbeat == null ? 75 : getProvider().getServerSettings().heartbeat.interval;
        this.delegate = delegate;
    }

    String getUserId() {
        return String.valueOf(userId);
    }

    /**
     * Returns true only when a non-empty uid differs from the stored one, and then clears the
     * token so the next request starts without one. Example: stored -1 and uid "1001" give true; a
     * second call with "1001" gives false. A non-numeric uid makes Long.parseLong throw
     * NumberFormatException.
     */
    boolean refreshUserId() {
        final String newUid = getProvider().getUserModel().uid;
        AntiManager.LOG.d("old uid={0},new uid={1}", this.userId, newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }

        final long uid = Long.parseLong(newUid);
        if (userId != uid) {
            userId = uid;
            token = "";
            return true;
        }
        return false;
    }

    private ProviderHub getProvider() {
        return ProviderHub.getInstance();
    }

    /**
     * Forgets the user, token and any held popup; dialogAttempts, networkRetries and the interval
     * are left unchanged.
     */
    void reset() {
        token = "";
        userId = -1;
        hasPendingAction = false;
        pendingAction = null;
        handledOnce = false;
    }

    private void handleResultCode(boolean needExecuteGameAction, boolean from, int code,
                                  AlListener<PopupConfig> callback) {
        // Closes any open rule dialog first, so a new result never leaves a stale prompt.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            dialogShowing = false;
        }
        // Only 100 and 200–203 count as success and reset the attempt counter; every other code,
        // including 401, 402 and the code 3 from emitResult, goes to checkAndPrompt.
        if (code != 100 && code != 200 && code != 201 && code != 202 && code != 203) {
            checkAndPrompt(needExecuteGameAction, from, callback);
        } else {
            dialogAttempts = 0;
        }
    }

    /**
     * 使用当前用户发送心跳
     */
    void startHeartbeat() {
        // Sends with the stored token on the non-from path, without forcing a dialog and without a
        // callback.
        sendHeartbeat(getProvider().getUserModel(), true, false, null);
    }

    void sendHeartbeat(final UserModel user, final boolean useToken, final boolean needExecuteGameAction,
                       final AlListener<PopupConfig> callback) {
        // Always uses the non-from path, so the sink gets setEnabled(false) and the callback sees
        // the result before it is applied.
        requestHeartbeat(user, useToken, false, needExecuteGameAction, callback);
    }

    /**
     * @param useToken 是否携带已获取的 token
     * @param callback 心跳结果回调
     */
    private synchronized void requestHeartbeat(final UserModel user, final boolean useToken, final boolean from,
                                               final boolean needExecuteGameAction, final AlListener<PopupConfig> callback) {
        // Without a config no request is built; the failure goes through emitResult with the
        // config error id.
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            errorReason = "fcm.error.config";
            emitResult(needExecuteGameAction, from, Res.string("m4399_ope_request_error"), callback);
            return;
        }

        // The lifecycle callback, user and token flag are set before the request so retries and
        // the lifecycle path can reuse them.
        registerLifecycle(callback);
        delegate.setEnabled(from);
        currentUser = user;
        this.useToken = useToken;
        // The token goes out only when useToken is set; duration is the sink's current state and
        // ptid comes from the heartbeat settings.
        Request.get()
                .api(HEARTBEAT_URL)
                .params("token", useToken ? this.token : "")
                .params("gid", config.getGameKey())
                .params("uid", user.uid)
                .params("duration", "" + delegate.getState())
                .params("version", "2")
                .params("sdk_version", ProviderHub.getVersion())
                .params("ptid", getProvider().getServerSettings().heartbeat.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", ProviderHub.getInstance().getDeviceModel())
                .params("access_token", user.accessToken)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A scheduled retry or the final offline failure has already handled this
                        // reply, so nothing else runs.
                        if (retryOnNoNetwork(from, callback)) {
                            return;
                        }

                        final Response response = result.data();
                        // A missing response and JSON that cannot be parsed are both reported as
                        // the retry-times failure.
                        if (response == null) {
                            errorReason = "fcm.error.retry.times";
                            emitResult(needExecuteGameAction, from, Res.string("m4399_ope_anti_result_failure"), callback);
                            return;
                        }

                        final JSONObject json = response.json();
                        if (json == null) {
                            errorReason = "fcm.error.retry.times";
                            emitResult(needExecuteGameAction, from, Res.string("m4399_ope_anti_result_failure"), callback);
                            return;
                        }

                        // An empty or missing sign is accepted only when the heartbeat settings do
                        // not require signing.
                        final String receivedSign = json.optString("sign");
                        if (TextUtils.isEmpty(receivedSign)) {
                            handleUnsignedResponse(json, needExecuteGameAction, from, result, callback);
                            return;
                        }

                        verifySignedResponse(response, json, needExecuteGameAction, from, receivedSign, result, callback);
                    }
                });
    }

    /**
     * 不携带 token 立即发送心跳
     */
    void sendHeartbeatNow(final UserModel user, final AlListener<PopupConfig> callback) {
        requestHeartbeat(user, false, true, true, callback);
    }

    private void finishHeartbeat() {
        delegate.stop();
    }

    /**
     * 处理未签名的响应
     */
    private void handleUnsignedResponse(JSONObject json, boolean needExecuteGameAction, boolean from,
                                        AlResult<Response> result, AlListener<PopupConfig> callback) {
        // The error id and detail set here are attached to the event report when showConfirmDialog
        // runs.
        if (getProvider().getServerSettings().heartbeat.signRequired) {
            errorReason = "fcm.error.sign";
            errorDetail = "sign is empty";
            emitResult(needExecuteGameAction, from, Res.string("m4399_ope_anti_result_failure"), callback);
        } else {
            handleResponseJson(result.success(), from, json, callback);
        }
    }

    /**
     * 校验响应签名，校验失败按失败情况处理
     */
    private void verifySignedResponse(Response response, JSONObject json, boolean needExecuteGameAction, boolean from, String sign,
                                      AlResult<Response> result, AlListener<PopupConfig> callback) {
        // Carriage returns, line feeds and tabs are removed first, so the digest covers the
        // compact body.
        final String originalJson = response.content().replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        final String signStr;
        // Example: {"sign":"abc","code":200} gives "sign":"abc", (brace excluded, first comma
        // included), leaving {"code":200} to hash.
        if (originalJson.startsWith("{\"sign")) {
            signStr = originalJson.substring(1, originalJson.indexOf(",") + 1);
        } else {
            // Example: {"code":200,"sign":"abc"} cuts from ,"sign through the sign value and its
            // closing quote, giving ,"sign":"abc" and leaving {"code":200}.
            signStr = originalJson.substring(
                    originalJson.indexOf(",\"sign"), originalJson.indexOf(sign + "\"") + (sign + "\"").length());
        }

        // Expected sign is MD5 of the body without the sign field followed by the heartbeat
        // secret; a mismatch becomes a sign failure whose detail holds the received sign and the
        // stripped body.
        if (sign.equals(Sign.md5(originalJson.replace(signStr, "") + getProvider().getServerSettings().heartbeat.secret))) {
            handleResponseJson(result.success(), from, json, callback);
        } else {
            errorReason = "fcm.error.sign";
            errorDetail = "sign is:" + sign
                    + ";signJson is:" + originalJson.replace(signStr, "");
            emitResult(needExecuteGameAction, from, Res.string("m4399_ope_anti_result_failure"), callback);
        }
    }

    /**
     * 无可用网络时，按配置的间隔延时重试，超过最大次数后按失败处理
     */
    private boolean retryOnNoNetwork(final boolean from, final AlListener<PopupConfig> callback) {
        // Applies only when no network is available, retries are configured and the user is not
        // verified adult; it then returns true whether it retries or gives up.
        if (Device.noAvailableNetwork() && getProvider().getServerSettings().heartbeat.maxRetries > 0
                && !AdultVerifier.isAdult()) {
            networkRetries++;
            // Example with maxRetries 2: the first and second offline replies schedule retries;
            // the third clears errorReason so no event is reported, and emits the request error
            // with needExecuteGameAction set.
            if (networkRetries > getProvider().getServerSettings().heartbeat.maxRetries) {
                errorReason = null;
                emitResult(true, from, Res.string("m4399_ope_request_error"), callback);
            } else {
                // Retries reuse the stored user and token flag but drop needExecuteGameAction; the
                // Handler is bound to the looper of the thread running this listener.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestHeartbeat(currentUser, useToken, from, false, callback);
                    }
                }, getProvider().getServerSettings().heartbeat.retryDelaySeconds * 1000L);
            }

            return true;
        }

        // Any reply while the network is available resets the counter.
        networkRetries = 0;
        return false;
    }

    /**
     * 监听游戏 Activity 生命周期，回到前台时重新发送心跳
     */
    private void registerLifecycle(final AlListener<PopupConfig> callback) {
        if (lifecycleCallback != null) {
            return;
        }
        getProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(
                lifecycleCallback = new ActivityLifecycle() {
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        super.onActivityDestroyed(activity);
                        // Unregisters when an activity of the same class as the provider's
                        // activity is destroyed.
                        if (activity.getClass().getName().equals(getProvider().getActivity().getClass().getName())) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        super.onActivityPaused(activity);
                        // Remembers the last paused activity so onActivityStarted can tell that
                        // the game activity itself is coming back.
                        lastActivityName = activity.getClass().getName();
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        super.onActivityStarted(activity);
                        final String name = activity.getClass().getName();
                        // Re-sends with the token and needExecuteGameAction only when the game
                        // activity is also the one last paused and the user is valid.
                        if (name.equals(getProvider().getActivity().getClass().getName())
                                && name.equals(lastActivityName) && getProvider().getUserModel().isValid()) {
                            sendHeartbeat(getProvider().getUserModel(), true, true, callback);
                        }
                    }
                }
        );
    }

    /**
     * 解析心跳响应的 result/message/code 字段
     */
    private void handleResponseJson(final boolean success, final boolean from, JSONObject originalJson,
                                    final AlListener<PopupConfig> callback) {
        final PopupConfig data = new PopupConfig();
        final JSONObject json = originalJson.optJSONObject("result");
        // message defaults to "success" and code to 3 when the fields are absent.
        final String message = originalJson.optString("message", "success");
        final int code = originalJson.optInt("code", 3);
        responseCode = code;

        // Without a result object no state is updated: the adult check decides between a 200
        // success with an empty PopupConfig and a failure carrying the server code and message.
        if (json == null) {
            final AlListener<Boolean> listener = new AlListener<Boolean>() {
                @Override
                public void onFinished(AlResult<Boolean> authResult) {
                    AlResult<PopupConfig> result = authResult.data() ? new AlResult<>(200, true, message, data)
                            : new AlResult<>(code, false, message);
                    if (callback != null) {
                        callback.onFinished(result);
                    }
                }
            };

            // Passes whether the anti rules are disabled; the listener receives the outcome.
            AdultVerifier.checkAdult(!ProviderHub.getInstance().getServerSettings().antiRules.enabled, listener);
        } else {
            data.parse(json);
            final AlResult<PopupConfig> result = new AlResult<>(
                    new AlResult<Void>(code, success, message), data);
            // On the from path the result is applied before the callback sees it; otherwise the
            // callback sees it first.
            if (from) {
                handleHeartbeatResult(result);
                handleResultCode(false, true, code, callback);
                if (callback != null) {
                    callback.onFinished(result);
                }
            } else {
                if (callback != null) {
                    callback.onFinished(result);
                }
                handleHeartbeatResult(result);
                handleResultCode(false, false, code, callback);
            }
        }
    }

    /**
     * 请求失败时的统一处理
     */
    private void emitResult(final boolean needExecuteGameAction, final boolean from, final int msgId,
                            final AlListener<PopupConfig> callback) {
        // Failure path: an adult result becomes a 200 success with an empty PopupConfig; otherwise
        // a code-3 failure with msgId is delivered and passed to handleResultCode, in the same
        // from-dependent order as handleResponseJson.
        AdultVerifier.checkAdult(!getProvider().getServerSettings().antiRules.enabled, new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> authResult) {
                if (authResult.data()) {
                    if (callback != null) {
                        callback.onFinished(new AlResult<>(200, true, "success", new PopupConfig()));
                    }
                } else {
                    final AlResult<PopupConfig> result = new AlResult<>(3, false, msgId);
                    if (from) {
                        handleResultCode(needExecuteGameAction, true, result.code(), callback);
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                        handleResultCode(needExecuteGameAction, false, result.code(), callback);
                    }
                }
            }
        });
    }

    /**
     * 弹出被挂起的浮窗
     */
    void finishPendingAction(Map<String, Object> params) {
        // Clears the flag even when nothing is held, then passes the held float popup to the sink
        // with the caller's params.
        hasPendingAction = false;
        if (pendingAction != null) {
            delegate.onUpdateEvent(pendingAction, params);
        }
        pendingAction = null;
    }

    private void applyResultData(final PopupConfig data) {
        // && binds tighter than ||, so this branch runs when none of the five main popups is
        // present, or there is no float popup, or a token is held. Example: popup and floatPopup
        // with an empty token go to the else branch.
        if (data.popup == null && data.tipPopup == null && data.bannerPopup == null && data.dialogPopup == null && data.cardPopup == null
                || data.floatPopup == null || !token.isEmpty()) {
            // 依次弹出所有浮窗
            if (data.popup != null) {
                // Every present popup is shown in order; all except the ticket and dialog popups
                // mark the float popup as pending.
                hasPendingAction = true;
                delegate.onAlertEvent(data.popup, data.otherPopups);
            }
            if (data.tipPopup != null) {
                hasPendingAction = true;
                delegate.onLoginEvent(data.tipPopup, data.otherPopups);
            }
            if (data.bannerPopup != null) {
                hasPendingAction = true;
                delegate.onReportEvent(data.bannerPopup, data.otherPopups);
            }
            if (data.cardPopup != null) {
                hasPendingAction = true;
                delegate.onFloatWindowEvent(data.cardPopup, data.otherPopups);
            }
            if (data.ticketPopup != null) {
                delegate.onFloatViewEvent(data.ticketPopup, data.otherPopups);
            }
            // Without a dialog popup the heartbeat stops.
            if (data.dialogPopup != null) {
                delegate.onConfigEvent(data.dialogPopup, data.otherPopups);
            } else {
                // 停止心跳
                finishHeartbeat();
            }

            // The float popup is held while any popup is pending, even one flagged before this
            // call; otherwise it is shown at once.
            if (hasPendingAction) {
                pendingAction = data.floatPopup;
            } else if (data.floatPopup != null) {
                delegate.onUpdateEvent(data.floatPopup, data.otherPopups);
            }
        } else {
            // 挂起浮窗，只弹出第一个可用的弹窗
            pendingAction = data.floatPopup;
            // Here a float popup and at least one main popup exist and no token is held: only the
            // first of popup, tip, banner and card is shown, or else the dialog popup, which the
            // condition makes non-null; the ticket popup is not shown.
            if (data.popup != null) {
                hasPendingAction = true;
                delegate.onAlertEvent(data.popup, data.otherPopups);
            } else if (data.tipPopup != null) {
                hasPendingAction = true;
                delegate.onLoginEvent(data.tipPopup, data.otherPopups);
            } else if (data.bannerPopup != null) {
                hasPendingAction = true;
                delegate.onReportEvent(data.bannerPopup, data.otherPopups);
            } else if (data.cardPopup != null) {
                hasPendingAction = true;
                delegate.onFloatWindowEvent(data.cardPopup, data.otherPopups);
            } else {
                delegate.onConfigEvent(data.dialogPopup, data.otherPopups);
            }

            if (data.dialogPopup == null) {
                finishHeartbeat();
            }
        }
    }

    /**
     * 补报本地记录的时长
     */
    private void reportDuration(int duration) {
        // Sends the locally stored duration in a separate request and clears the stored count
        // whatever the result; without a config nothing is sent and the count stays.
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }

        Request.get()
                .api(HEARTBEAT_URL)
                .params("token", token)
                .params("gid", config.getGameKey())
                .params("uid", currentUser.uid)
                .params("duration", "" + duration)
                .params("version", "2")
                .params("sdk_version", ProviderHub.getVersion())
                .params("ptid", getProvider().getServerSettings().heartbeat.ptid)
                .params("access_token", currentUser.accessToken)
                .execute(PopupConfig.class, new AlListener<PopupConfig>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig> result) {
                        AntiPrefs.setCount(getUserId(), 0);
                    }
                });
    }

    private void handleHeartbeatResult(AlResult<PopupConfig> result) {
        final PopupConfig data = result.data();
        // The first token after an empty one triggers a catch-up report of the duration stored
        // under the user id before the token is kept.
        if (data != null && !TextUtils.isEmpty(data.token)) {
            final int duration = AntiPrefs.getCount(getUserId());
            if (TextUtils.isEmpty(this.token) && duration > 0) {
                reportDuration(duration);
            }
            this.token = data.token;
        }

        // 重置心跳
        if (data != null && data.interval > 0 && data.interval != heartbeatInterval) {
            AntiManager.LOG.d("interval update ={0}", heartbeatInterval);
            delegate.reset();
            heartbeatInterval = data.interval;
        }

        switch (result.code()) {
            // 200 stops the heartbeat.
            case 200:
                finishHeartbeat();
                break;
            case 201:
                // 201 without data stops and returns early, so the stored count below is not
                // cleared.
                if (data == null) {
                    finishHeartbeat();
                    return;
                }

                applyResultData(data);
                break;
            case 202:
                // 202 without data stops and still clears the stored count.
                if (data == null) {
                    finishHeartbeat();
                    break;
                }

                // A blocking alert pauses the sink, marks the alert pending and stops the
                // heartbeat.
                if (data.popup != null && data.popup.blocking) {
                    delegate.pause();
                    delegate.onAlertEvent(data.popup, data.otherPopups);
                    hasPendingAction = true;
                    finishHeartbeat();
                } else {
                    // Later non-blocking 202 replies are ignored until reset() clears handledOnce.
                    if (!handledOnce) {
                        // 仅首次处理
                        if (data.offlinePopup != null && data.countdown != null) {
                            delegate.onAlertResult(data.offlinePopup, data.otherPopups, data.countdown, data.timeRemaining);
                        }

                        applyResultData(data);

                        handledOnce = true;
                    }
                }
                break;
            case 203:
                // 203 without data returns early like 201; otherwise the popups are applied and
                // then the sink resumes.
                if (data == null) {
                    finishHeartbeat();
                    return;
                }

                applyResultData(data);

                delegate.resume();
                break;
            case 402:
                // 402 drops the token, so the next request sends an empty one.
                token = "";
                break;
            case 100:
                // 100 stops the heartbeat and resets the provider's anti-check.
                finishHeartbeat();
                getProvider().getAntiCheck().reset();
                break;
            case 401: {
                // 401 shows a warning whose only button force-quits, and restarts the anti-check.
                final AbsDialog.Builder builder = new AbsDialog.Builder()
                        .title(Res.string("m4399_ope_warning"))
                        .positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.forceQuit(getProvider().getActivity());
                            }
                        });
                new ConfirmDialog(getProvider().getActivity(), builder, Res.string("m4399_ope_anti_params_error")).show();
                getProvider().getAntiCheck().restart();
            }
            break;
            default:
                break;
        }

        // Clears the stored duration on every path except the early returns for 201 and 203
        // without data.
        AntiPrefs.setCount(getUserId(), 0);
    }

    /**
     * 按防沉迷规则决定是否弹出提示弹窗
     */
    private void checkAndPrompt(final boolean needExecuteGameAction, final boolean from, final AlListener<PopupConfig> callback) {
        // Nothing is shown while the sink is active; with rules disabled the session is cleared
        // instead.
        if (delegate.isActive()) {
            return;
        }

        final ServerSettings.AntiRules antiRules = getProvider().getServerSettings().antiRules;
        if (!antiRules.enabled) {
            OauthResults.clearSession();
            return;
        }

        // The counter stops at maxAttempts, so without needExecuteGameAction the dialog shows on
        // the failure that reaches the cap and on each later one, until a success code resets it.
        // Example with maxAttempts 3: failures one and two are silent, the third and later show
        // it.
        if (dialogAttempts < getProvider().getServerSettings().antiRules.maxAttempts) {
            dialogAttempts++;
        }
        if (!needExecuteGameAction && dialogAttempts != antiRules.maxAttempts) {
            return;
        }

        // With two or more rules the first fills the negative button and the second the positive;
        // one rule fills only the negative; an empty array shows nothing; no array shows a dialog
        // with no labels or actions.
        if (antiRules.rules != null) {
            if (antiRules.rules.length > 1) {
                final ServerSettings.AntiRules.RuleItem top = antiRules.rules[0];
                final ServerSettings.AntiRules.RuleItem bottom = antiRules.rules[1];
                showConfirmDialog(needExecuteGameAction, from,
                        top == null ? null : top.label,
                        bottom == null ? null : bottom.label,
                        top == null ? null : top.action,
                        bottom == null ? null : bottom.action,
                        callback);
            } else if (antiRules.rules.length > 0) {
                final ServerSettings.AntiRules.RuleItem item = antiRules.rules[0];
                showConfirmDialog(needExecuteGameAction, from,
                        item == null ? null : item.label,
                        null,
                        item == null ? null : item.action,
                        null,
                        callback);
            }
        } else {
            showConfirmDialog(needExecuteGameAction, from, null, null, null, null, callback);
        }

    }

    /**
     * 弹出防沉迷提示弹窗
     */
    private void showConfirmDialog(final boolean needExecuteGameAction, final boolean from,
                                   final String cancelLabel, final String confirmLabel,
                                   final String cancelAction, final String confirmAction,
                                   final AlListener<PopupConfig> callback) {
        // The sink is checked again because this method is also the point where the dialog is
        // built.
        if (delegate.isActive()) {
            return;
        }

        final ServerSettings.AntiRules antiRules = getProvider().getServerSettings().antiRules;
        // The throttle is reset before each dialog, so the retry button's check starts fresh.
        CheckThrottle.resetChecked();

        confirmDialog = new DelayedDismissDialog(getProvider().getActivity(),
                new AbsDialog.Builder().title(antiRules.title)
                        .negativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogButton(needExecuteGameAction, from, cancelAction, dialog, callback);
                            }
                        })
                        .positiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogButton(needExecuteGameAction, from, confirmAction, dialog, callback);
                            }
                        }),
                antiRules.content);

        // dialogShowing is set only once the dialog is actually on screen.
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        confirmDialog.show();

        final EventReport eventReport = new EventReport();
        // An event is reported only when errorReason is set; with needExecuteGameAction the login
        // error id is used instead.
        if (errorReason != null) {
            eventReport.event(needExecuteGameAction ? "fcm.error.login" : errorReason);
            // 签名校验失败时附带签名描述
            if (errorReason.equals("fcm.error.sign")) {
                eventReport.put("signDescription", errorDetail);
            }

            eventReport.report();
        }
    }

    private void onDialogButton(final boolean needExecuteGameAction, final boolean from,
                                final String action, final DialogInterface dialog, final AlListener<PopupConfig> callback) {

        action.hashCode();
        // retry passes the throttle check, then re-requests with the stored user and token flag
        // and the original from and needExecuteGameAction; kill_process restarts the anti-check
        // and force-quits; exit_popup only closes the dialog; other actions do nothing.
        switch (action) {
            case "retry":
                CheckThrottle.check(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> voidAlResult) {
                        if (voidAlResult.success()) {
                            requestHeartbeat(currentUser, useToken, from, needExecuteGameAction, callback);
                        }
                    }
                });
                break;
            case "kill_process":
                getProvider().getAntiCheck().restart();
                App.forceQuit(getProvider().getActivity());
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
        }
    }

    /**
     * Defers every dismiss by 800 ms on a Handler bound to the calling thread's looper, so the
     * dialog stays up briefly after it is closed.
     */
    private static class DelayedDismissDialog extends ConfirmDialog {

        public DelayedDismissDialog(Activity context, AbsDialog.Builder builder, CharSequence message) {
            super(context, builder, message);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
