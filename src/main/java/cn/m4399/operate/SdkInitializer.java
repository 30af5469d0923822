/*
 * Runs SDK startup as a small state machine: idle, initializing and initialized. initialize
 * refuses overlapping runs and short-circuits a repeat with the same game key and activity;
 * otherwise it calls runInit. runInit sets up the shared context once, loads the native library
 * and starts the provider hub asynchronously. After a successful start the chain is lint checks,
 * upgrade query, optional maintenance dialog, pad check, then login check and startup task.
 * Results reach the global init listener through finishInit, which marks the state initialized, or
 * through notifyInitListener on paths that leave the state alone.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.account.AccountIntercept;
import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.flavor.pad.PadHelper;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.PublicSetting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Responsible for initializing SDK:
 *
 * <ul>
 *   <li>Loads the native library and starts the provider.
 *   <li>Runs the sdk checker.
 *   <li>Checks upgrade and shows the maintain notice.
 * </ul>
 */
public class SdkInitializer {
    /**
     * Each row holds two hosts. The whole table goes, together with checkUrls, to the domain
     * recovery setup in setupContext.
     */
    private static final String[][] recoveryDomains = {
            {"m.4399api.com", "ext-sdk.4399api2.com"},
            {"apps.4399.com", "ext-fcm.yxhapi2.com"},
            {"sdk-tj.img4399.com", "ext-tj-sdk.4399api2.com"},
            {"ptlogin.4399.com", "extlogin.4399.com"}
    };

    // Check urls for SDK
    private static final String[] checkUrls = {
            "https://m.4399api.com/resource/openapiv2/check.html",
    };

    public static JULLogger LOG;
    /**
     * Moves from idle to initializing in initialize and to initialized in finishInit. It returns
     * to idle only on the cloud-mode start failure.
     */
    protected static int state;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;

    // Above this API level the hidden API warning is suppressed via reflection.
    private static final int MAX_SDK_WITHOUT_HIDDEN_API_CHECK = 27;

    // Whether AlContext has been set up.
    private static boolean contextReady;

    static {
        // Logging is configured before the logger is fetched from JUL.
        AlContext.initLog(ProviderHub.ROOT_PACKAGE, "release");
        state = STATE_IDLE;
        LOG = JUL.getLogger("Initialize");
    }

    /**
     * Whether or not the initialization has finished.
     *
     * @return Whether or not the SDK has been initialized.
     */
    public static boolean isInitialized() {
        // Also true after a failed init, because finishInit marks the state initialized whatever
        // the success flag is.
        return state == STATE_INITIALIZED;
    }

    /**
     * Finish the init process, store the result, call back for login interface.
     *
     * @param success The init result, {@code true} for success.
     * @param user    The user account.
     */
    public static void finishInit(boolean success, User user) {
        // Only the first call after leaving idle records the state and notifies. For example, a
        // login check that fails after init has already finished notifies nothing here.
        if (isInitialized()) {
            return;
        }

        state = STATE_INITIALIZED;
        notifyInitListener(success, user);
    }

    /**
     * Initialize game environment and check if the user logged in.
     *
     * @param activity This activity is used to initialize game context and
     *                 start async network thread.
     * @param config   The {@link OperateConfig} instance to keep the configuration
     *                 for initializing.
     */
    public static void initialize(final Activity activity,
            final OperateConfig config) {
        // Overlapping calls are dropped without calling any listener.
        if (state == STATE_INITIALIZING) {
            JUL.sLog.v(ProviderHub.ROOT_PACKAGE
                    + " is initializing, refuse this time!!!");
            return;
        }

        // Returns if this instance is already initialized by the same key.
        if (state == STATE_INITIALIZED) {
            String gameKey = ProviderHub.getInstance().getConfigData().gameKey;
            JUL.sLog.v("{0}: {1} had initialized, while current is {2}",
                    ProviderHub.ROOT_PACKAGE, gameKey, config.getGameKey());
            if (gameKey.equals(config.getGameKey())
                    && activity.hashCode() == ProviderHub
                    .getInstance().getActivity().hashCode()
            ) {
                ProviderHub.getInstance().bindContext(activity);
                UserModel user = ProviderHub.getInstance().getUserModel();
                notifyInitListener(user.isValid(), user.toUser());
                return;
            }
        }

        // The state is set before the async work, so calls made while the hub is starting are
        // refused.
        state = STATE_INITIALIZING;
        runInit(activity, config);
    }

    public static void setupContext(Activity activity, OperateConfig config) {
        if (contextReady) {
            return;
        }

        SdkInitializer.LOG.v(config);
        AlContext.Options options = new AlContext.Options(activity.getApplicationContext());
        options.appId(config.getGameKey())
                .sdkProgramName(ProviderHub.ROOT_PACKAGE)
                .sdkDisplayName(Res.getString(
                        Res.string("m4399_ope_init_prompt_sdk_name")))
                .sdkVersion(ProviderHub.getVersion())
                .sdkBuildType("release")
                .authority("operate")
                .userAgent(buildUserAgent())
                .userAgent(OneKeyMain.getInstance().userAgent())
                .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .startInAnim(Res.anim("m4399_ope_support_slide_in_right"))
                .startOutAnim(Res.anim("m4399_ope_support_slide_out_left"))
                .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"))
                .dialogAnim(Res.style("m4399.Anim.Slide"))
                .compatNotchScreen(config.compatNotch())
                .uploadCrash(true)
                .recoveryDomainGroup(recoveryDomains, checkUrls,
                        new DomainRecovery.Listener() {
                            @Override
                            public void onChanged(String prev,
                                    String current) {
                                new EventReport()
                                        .event("net.domain_recovery")
                                        .put("prev", prev)
                                        .put("current", current).report();
                            }
                        });
        AlContext.init(options);
        // The container reads the hub's user model on every call, so it always reports the user
        // that is currently loaded.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                return ProviderHub.getInstance().getUserModel().uid;
            }

            @Override
            public String name() {
                return ProviderHub.getInstance().getUserModel().name;
            }

            @Override
            public String state() {
                return ProviderHub.getInstance().getUserModel().state;
            }
        });
        AlContext.withProperty(ProviderHub.getInstance());
        // Set last, so an exception earlier in setup leaves the flag false and a later call tries
        // again.
        contextReady = true;
    }

    private static void runInit(final Activity activity, final OperateConfig config) {
        setupContext(activity, config);

        LogInitializer.initLog(config.isDebugEnabled());
        disableHiddenApiWarning();
        // A failed load ends init with false right away. The state becomes initialized, so a retry
        // runs only when initialize's key and activity check does not match.
        final boolean isLibLoaded = loadNativeLibrary();
        // if init failed,notify!
        if (!isLibLoaded) {
            finishInit(false, new User());
            return;
        }

        PayApiConfig.load();

        final ProviderHub hub = ProviderHub.getInstance();
        hub.start(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    // Lint checks run only when checking is enabled and not in cloud mode.
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        new LintReport(activity.getApplicationContext(),
                                config.isDebugEnabled(),
                                hub.getConfigData().lintConfig)
                                .runChecks(activity);
                    } else {
                        LOG.v("4399 OPERATE WARNING: sdk checker disabled, "
                                + "check developer guide carefully...");
                    }

                    // In cloud mode a successful start finishes with false and an empty User, and
                    // the upgrade and notice flow does not run.
                    if (config.isForCloud()) {
                        finishInit(false, new User());
                    } else {
                        checkUpgradeThenLaunch(activity,
                                ProviderHub.getInstance().getConfigData());

                        // The operate module starts when the built-in implementation is preferred
                        // or no user agreement is needed.
                        if (DLL.prefBuiltinImpl()
                                || !ProviderHub.getInstance().isNeedAgree()) {
                            DLL.initOperate(activity);
                        }
                    }
                } else if (config.isForCloud()) {
                    ActivityExt.toast(
                            Res.string("m4399_ope_pay_cloud_error_init"));
                    // Could be re-init for another try.
                    state = STATE_IDLE;
                    // Calls the listener directly, because finishInit would mark the state
                    // initialized and block the retry that the idle state allows.
                    notifyInitListener(false, new User());
                } else {
                    ActivityExt.toast(
                            Res.string("m4399_ope_init_config_error"));
                    // Outside cloud mode a failed start shows a toast, force-quits the hub's
                    // activity and then reports failure.
                    App.forceQuit(hub.getActivity());
                    finishInit(false, new User());
                }
            }
        });
    }

    static void showNoticeIfNeeded(final Activity activity, AccountInfo account) {
        AccountInfo.MaintainConfig maintainConfig = account.maintainConfig;
        // The dialog is shown only when maintenance is enabled and showDialog is set. Either way
        // startPadFlavor runs once: here directly, or later when the dialog is dismissed.
        if (!maintainConfig.enabled || !maintainConfig.showDialog) {
            startPadFlavor(activity);
            return;
        }

        maintainConfig = account.maintainConfig;
        final MaintainDialog dialog = new MaintainDialog(activity,
                maintainConfig.link,
                maintainConfig.title,
                maintainConfig.cancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(
        ) {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startPadFlavor(activity);
            }
        });
        dialog.show();
    }

    private static void notifyInitListener(boolean success, User user) {
        OperateCenter.getInstance().getOnInitGlobalListener()
                .onInitFinished(success, user);
    }

    /**
     * Returns on API level 27 and below. Above that, it sets the mHiddenApiWarningShown field of
     * the current ActivityThread to true through reflection. Any Throwable is swallowed, so a
     * lookup that fails leaves startup unaffected.
     */
    private static void disableHiddenApiWarning() {
        if (Device.SDK_INT <= MAX_SDK_WITHOUT_HIDDEN_API_CHECK) {
            return;
        }

        try {
            Class packageClass = Class.forName(
                    "android.content.pm.PackageParser$Package");
            Constructor constructor = packageClass.getDeclaredConstructor(
                    String.class);
            constructor.setAccessible(true);

            Class activityThreadClass = Class.forName(
                    "android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod(
                    "currentActivityThread");
            method.setAccessible(true);
            Object activityThread = method.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClass.getDeclaredField(
                    "mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Throwable e) {
            // ignore
        }
    }

    private static void startPadFlavor(final Activity activity) {
        // The callback ignores the pad check result. Every completion checks login, starts a
        // StartupTask and resets PayManager when payment is enabled.
        PadHelper.startCheck(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                checkLoginState(activity);
                ProviderHub hub = ProviderHub.getInstance();

                new StartupTask().start();

                if (hub.getConfigData().payConfig.enabled) {
                    PayManager.getInstance().reset();
                }
            }
        });
    }

    // Returns whether the native library could be loaded.
    private static boolean loadNativeLibrary() {
        // Catching Throwable also covers UnsatisfiedLinkError, so a missing library becomes a
        // false return instead of a crash.
        try {
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void checkLoginState(final Activity activity) {
        ProviderHub.getInstance().fetchUser(activity, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // A valid user ends the check. Otherwise finishInit reports failure, which does
                // nothing if init already finished, and the intercept is shown anyway.
                if (result.data().isValid()) {
                    return;
                }

                finishInit(false, new User());
                AccountIntercept.showIntercept(activity);
            }
        });
    }

    private static void checkUpgradeThenLaunch(Activity activity, AccountInfo account) {
        // When upgrades are enabled, UpgradeCheckListener decides whether the notice step runs
        // next.
        if (account.upgradeConfig.enabled) {
            UpgradeManager.queryUpgrade(
                    new UpgradeCheckListener(activity, account));
        } else {
            showNoticeIfNeeded(activity, account);
        }
    }

    private static UserAgent buildUserAgent() {
        // Setting
        final int envServer = PublicSetting
                .get("server_environment_key", 0);
        final int envServerBranch = PublicSetting
                .get("server_branch_key", 0);
        final int envFcm = PublicSetting
                .get("fcm_environment_key", 0);

        // User-Agent
        String customUserAgent = "4399android 4399OperateSDK";
        if (envServer == 1) {
            customUserAgent += " " + "Environment:Test";
        } else if (envServer == 2) {
            customUserAgent += " " + "Environment:Lct";
        } else if (envServer == 3) {
            customUserAgent += " " + "Environment:Gray";
        }
        if (envServerBranch == 1) {
            customUserAgent += "-x";
        } else if (envServerBranch == 2) {
            customUserAgent += "-y";
        }
        if (envFcm == 1) {
            customUserAgent += " Environment:fcm_test";
        } else if (envFcm == 2) {
            customUserAgent += " Environment:fcm_beiyong";
        } else if (envFcm == 3) {
            customUserAgent += " Environment:fcm_lct";
        }

        return new UserAgent(customUserAgent);
    }
}
