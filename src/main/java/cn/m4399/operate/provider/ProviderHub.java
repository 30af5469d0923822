/*
 * Process-wide singleton that owns the SDK's providers and controllers and exposes them through
 * delegating accessors. start binds the activity, initialises DeviceProvider, then runs
 * InitController. Only after a successful config fetch, and only for non-cloud games, does it
 * start anti-addiction checks, the game box download, the foreground tick and a TimeMachine seeded
 * with server time. Device and uid calls go to DeviceProvider, and user and login calls go to
 * UserSession. Config reads use InitController's stored AccountInfo, with defaults until it
 * arrives.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.addiction.anti.AntiManager;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.comment.CommentManager;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.Observer;

public class ProviderHub implements AlContext.PropertyContainer {
    public static final String SERVER_ENVIRONMENT_KEY = "server_environment_key";
    public static final String SERVER_BRANCH_KEY = "server_branch_key";
    public static final String FCM_ENVIRONMENT_KEY = "fcm_environment_key";
    public static final String GAME_PACKAGE_NAME_KEY = "game_package_name_key";
    public static final String GAME_MOCK_SM_KEY = "game_mock_sm_key";
    public static final String PAY_API_ENV_KEY = "pay_api_env";

    public static final String ROOT_PACKAGE = "cn.m4399.operate".replace("cn.m4399.", "");

    static final JULLogger logger = JUL.getLogger("Provider");

    /**
     * Created eagerly at class load, and the constructor assigns every final collaborator, so none
     * of them is null.
     */
    private static final ProviderHub INSTANCE = new ProviderHub();
    /**
     * Returned by getServerSettings until a config has been fetched.
     */
    private static final ServerSettings DEFAULT_SETTINGS = new ServerSettings();
    private final InitController initController;
    final DeviceProvider deviceProvider;
    private final UserSession userManager;
    private final FabController fabController;
    private final AntiManager antiCheck;

    /**
     * Null until start succeeds for a non-cloud game; isTimeAllowed treats null as allowed.
     */
    private TimeMachine timeMachine;
    private CouponDelayManager sdkSession;
    /**
     * Held weakly so the hub does not keep a finished activity alive; getActivity returns null
     * once it has been collected.
     */
    private WeakReference<Activity> activityRef;
    private final NotchAdapter tracker;
    public FlagState agreement;
    public CommentManager commentProvider;

    // 游戏出参
    private OpeResultListener resultListener;
    private AlListener<Void> exitListener;
    public AlListener<Void> voidCallback;

    public CloudGameCouponViewProvider couponViewProvider;

    private ProviderHub() {
        initController = new InitController();
        deviceProvider = new DeviceProvider();
        userManager = new UserSession();
        fabController = new FabController(userManager);
        antiCheck = new AntiManager();
        sdkSession = null;
        tracker = new NotchAdapter();
        agreement = new FlagState();
        commentProvider = new CommentManager();
        couponViewProvider = new CloudGameCouponViewProvider();
    }

    public static ProviderHub getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        // Removes any -SNAPSHOT suffix and appends a fixed build number; DeviceProvider sends the
        // result as SDK_VERSION.
        return "3.15.1".replace("-SNAPSHOT", "") + ".616";
    }

    public void removeObserver(Observer observer) {
        userManager.deleteObserver(observer);
    }

    public ChainedMap<String, String> getParams() {
        return deviceProvider.getUidParams();
    }

    public String getEncryptedUid() {
        return deviceProvider.getEncryptedUid();
    }

    @Override
    public String deviceId() {
        return deviceProvider.getUdid();
    }

    public String getUid() {
        return deviceProvider.getUid();
    }

    public String getDeviceModel() {
        return deviceProvider.getModel();
    }


    public boolean isForCloud2() {
        // Reads the config from OperateCenter on every call, so that config must already be set.
        return OperateCenter.getInstance().getConfig().isForCloud();
    }

    public Activity getActivity() {
        return null == activityRef ? null : activityRef.get();
    }

    public AntiManager getAntiCheck() {
        return antiCheck;
    }

    public FabController getFabController() {
        return fabController;
    }

    public CouponDelayManager getSession() {
        return sdkSession;
    }

    public AlListener<Void> getExitListener() {
        return exitListener;
    }

    public OpeResultListener getResultListener() {
        return resultListener;
    }

    public boolean isTimeAllowed() {
        // True whenever no TimeMachine exists yet, which covers cloud games and the time before
        // init completes.
        return null == timeMachine || timeMachine.isAllowed();
    }

    public boolean isContextReady() {
        return null != AlContext.appContext();
    }

    public boolean isUserValid() {
        // True only when a stored user exists and also reports itself valid.
        return null != userManager.user && userManager.user.isValid();
    }

    public long getLoginTime() {
        return userManager.lastUpdateTime;
    }

    // 默认需要同意协议
    public boolean isNeedAgree() {
        // This flag decides which fields DeviceProvider exposes and whether its init starts the
        // fingerprint SDK.
        return SdkPreference.get("key_need_agree", true);
    }

    public void initOperate() {
        // Starts the fingerprint init that DeviceProvider.init skips while agreement is pending.
        // Requires start or bindContext to have stored an activity.
        deviceProvider.smFraud.init();
        DLL.initOperate(activityRef.get());
    }

    @Override
    public String toString() {
        // getUserModel never returns null, so this prints an empty model when no user is stored.
        return "Device: \n" + getUid() + "\n" + getUserModel().toString();
    }

    public void loadUser() {
        userManager.clear();
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    public String getPersistentUdid() {
        return deviceProvider.getPersistentUdid();
    }

    public UserModel getUserModel() {
        // Returns a fresh empty model instead of null, so callers can read fields without a check.
        // Changes made to that model are not stored.
        if (null == userManager.user) return new UserModel();

        return userManager.user;
    }

    public void fetchUser(Activity activity, AlListener<UserModel> listener) {
        userManager.authorize(activity, listener);
    }

    public void setUserUdid(String udid) {
        deviceProvider.setUserUdid(udid);
    }


    public void start(Activity activity, final AlListener<Void> listener) {
        // Order matters here: the device fields must be loaded before InitController builds its
        // request body from them.
        activityRef = new WeakReference<>(activity);
        deviceProvider.init();
        sdkSession = new CouponDelayManager();
        tracker.checkAndApply();

        initController.start(activity, new AlListener<AccountInfo>() {
            @Override
            public void onFinished(AlResult<AccountInfo> result) {
                // A failure is wrapped in a Void result built from the failed one.
                if (!result.success()) {
                    listener.onFinished(new AlResult<Void>(result));
                    return;
                }

                // 以下操作，需要在成功取到配置的前提下（依赖于配置）
                if (isForCloud2()) {
                    // Cloud games stop here, with no anti-addiction, game box or time monitoring.
                    listener.onFinished(AlResult.OK);
                    return;
                }

                antiCheck.init();
                GameBoxDownloader gameBox = new GameBoxDownloader();
                // The game box download is configured from the launcher section of the fetched
                // config.
                gameBox.loadConfig(result.data().gameBox.launcher);
                gameBox.downloadGameBox();

                // 时间配置
                final AccountInfo.TimeConfig timeConfig = result.data().timeConfig;

                App.foregroundTick(timeConfig.foregroundTick);

                // 初始化时间监测机器
                timeMachine = new TimeMachine(timeConfig.serverTime);

                listener.onFinished(AlResult.OK);
            }
        });
    }

    public void saveUser(UserModel user) {
        userManager.setUser(user);
    }

    public void fetchUserAsync(AlListener<UserModel> listener) {
        userManager.refresh(listener);
    }

    public void setCloudUid(String cloudUid) {
        deviceProvider.setCloudUid(cloudUid);
    }

    public AccountInfo getConfigData() {
        return initController.config;
    }

    /**
     * The heartbeat and anti-addiction rules of the config; defaults until init has fetched it.
     */
    public ServerSettings getServerSettings() {
        // Example: before any init has succeeded, every caller sees DEFAULT_SETTINGS.
        return null == initController.config ? DEFAULT_SETTINGS : initController.config.settings;
    }

    public void bindContext(Context context) {
        // Non-activity contexts are ignored, and rebinding the same activity does nothing, so
        // display metrics are only recomputed on a real change.
        if (!(context instanceof Activity)) {
            return;
        }

        if (null != activityRef && context == activityRef.get()) {
            return;
        }

        Activity activity = (Activity) context;
        activityRef = new WeakReference<>(activity);
        Res.displayMetrics(activity);
    }

    public void addObserver(Observer observer) {
        userManager.addObserver(observer);
    }

    public void updateUser(UserModel data) {
        userManager.updateUser(data);
    }

    public void oauthLogin(String appId, String gameFishCode, String userId, AlListener<OauthModel> listener) {
        userManager.refreshToken(appId, gameFishCode, userId, listener);
    }

    public void login(String appId, String token, AlListener<UserModel> listener) {
        userManager.loginByState(appId, token, listener);
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setExitListener(AlListener<Void> exitListener) {
        this.exitListener = exitListener;
    }

    public String getChannel() {
        return deviceProvider.getChannel();
    }

    public static class FlagState {

        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public ChainedMap<String, String> getParams(String uid) {
        // Unlike getParams(), this always encodes a full device JSON for the given uid, even for
        // cloud games.
        return deviceProvider.buildUidParams(uid);
    }

}
