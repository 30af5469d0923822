/*
 * Holds the process-wide state the support code shares: the application context, the options, the
 * current user and properties, and a lazily created thread pool. Building an Options captures the
 * first non-null context, and init then stores the options and sets up logging, networking, the
 * downloader and optionally crash capture. Accessors fall back to defaults before setup: options()
 * returns a fresh empty Options, properties() a fresh stub, and user() a cached stub with empty
 * values.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.crash.CrashInterceptor;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlContext {
    /**
     * Created on the first executor() call and kept for the life of the process.
     */
    private static ExecutorService executorService;
    /**
     * Set by the first Options built with a non-null context; init reads it, so that Options must
     * exist before init runs.
     */
    static Context appContext;
    /**
     * The support's default logger, which records inner logs of SDKs.
     */
    public static JULLogger supportLog = JUL.getLogger("Support");
    /**
     * Null until withUser is called; user() fills it with a stub returning empty strings.
     */
    private static UserContainer currentUser;
    private static PropertyContainer currentProperties;
    /**
     * Null until init; together with appContext it makes later init calls return early.
     */
    private static Options currentOptions;
    private static final int MIN_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 12;
    private static final int POOL_MIN_SIZE_UNUSED = 3;

    /**
     * Four threads per core, clamped to 5..12: 1 core gives 4, raised to 5; 2 cores give 8; 4
     * cores give 16, cut to 12.
     */
    private static int poolSize() {
        int poolSize = Runtime.getRuntime().availableProcessors() * 4;
        if (poolSize < MIN_POOL_SIZE) {
            return MIN_POOL_SIZE;
        }
        return Math.min(poolSize, MAX_POOL_SIZE);
    }

    public static int activityTheme() {
        // Returns 0 before init, since options() then yields a default Options.
        return options().themeId;
    }

    /**
     * Return the context of this application.
     *
     * @return An application's context.
     */
    public static Context appContext() {
        return appContext;
    }

    /**
     * Get executor for submitting tasks, which has several threads in pool.
     *
     * @return A thread pool.
     */
    public static ExecutorService executor() {
        // Sized once from poolSize(); later calls return the same pool.
        if (null == executorService) {
            executorService = Executors.newFixedThreadPool(poolSize());
        }
        return executorService;
    }

    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.defaultLoader();
    }

    public static View inflate(int layoutId) {
        // Inflates with no parent, so the root view's own layout params are not applied;
        // appContext must be set.
        return LayoutInflater.from(appContext).inflate(layoutId, null);
    }

    public static LayoutInflater inflater() {
        return LayoutInflater.from(appContext);
    }

    /**
     * Alliance context is initialized only once; later calls are ignored.
     *
     * @param options Contains app's info, sdk's info and so on.
     */
    public static void init(Options options) {
        // Both must be set to skip; options built with a null context leave appContext unset, so a
        // later init still runs.
        if (currentOptions != null && appContext != null) {
            return;
        }

        JUL.sLog.v("{0}", options);

        // Stored before the steps below because NetworkContext.init reads options().mainDir(),
        // which must resolve against these options.
        currentOptions = options;

        // Set log level.
        AlLog.applyLogLevel(options.debuggable);

        // Init network context.
        if (options.recoveryDomainMatrix != null) {
            // A domain matrix selects the fuller network setup, which also receives the working
            // directory from mainDir().
            NetworkContext.init(appContext,
                    options.recoveryDomainMatrix, options.checkApiVector,
                    options().mainDir(), options.domainChangedListener);
        } else {
            NetworkContext.init(appContext);
        }

        WebkitDownloader.init(appContext);

        if (options.uploadCrash) {
            CrashInterceptor.init();
        }
    }

    /**
     * Configure log to start printing.
     *
     * @param programName Used as the log tag.
     * @param buildType   The build type, such as release or debug.
     */
    public static void initLog(String programName, String buildType) {
        AlLog.configure(programName, buildType);
    }

    public static boolean isDebugBuildType() {
        // Compares case-insensitively, so "Debug" and "DEBUG" also count; init must have run
        // first.
        return "debug".equalsIgnoreCase(currentOptions.sdkBuildType);
    }

    /**
     * Return the options used to initialize the SDK. Please ensure you had
     * called {@link #init(Options)}.
     *
     * @return SDK's options.
     */
    public static Options options() {
        // The fallback is a new object on each call, so settings made on it before init are not
        // kept.
        return null == currentOptions ? new Options(null) : currentOptions;
    }

    public static PropertyContainer properties() {
        // Unlike user(), this stub is not cached; each call before withProperty builds a new one
        // whose deviceId is empty.
        return null == currentProperties ? new PropertyContainer() {
            @Override
            public String deviceId() {
                return "";
            }
        } : currentProperties;
    }

    public static UserContainer user() {
        if (null == currentUser) {
            // The stub is stored, so later calls return the same instance until withUser replaces
            // it.
            currentUser = new UserContainer() {
                @Override
                public String id() {
                    return "";
                }

                @Override
                public String name() {
                    return "";
                }

                @Override
                public String state() {
                    return "";
                }
            };
        }

        return currentUser;
    }

    /**
     * Get the support version.
     *
     * @return Current support version.
     */
    public static String version() {
        return "1.1.0+37";
    }

    public static void withProperty(PropertyContainer properties) {
        currentProperties = properties;
    }

    public static void withUser(UserContainer user) {
        currentUser = user;
    }

    /**
     * Builder-style settings read by init and the support code; each setter returns this for
     * chaining.
     */
    public static class Options {
        public String appId;
        public String authority = "";
        public String sdkProgramName;
        public String sdkVersion;
        public String sdkBuildType;
        public String sdkDisplayName;
        /**
         * Set only through recoveryDomainGroup together with checkApiVector and
         * domainChangedListener; a non-null value switches init to the domain-recovery network
         * setup.
         */
        public String[][] recoveryDomainMatrix;
        public DomainRecovery.Listener domainChangedListener;
        public String[] checkApiVector;
        /**
         * Filled by userAgent(UserAgent); entries keep insertion order and duplicates are kept.
         */
        public final List<UserAgent> userAgents = new ArrayList<>();
        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;
        public boolean debuggable;
        public int themeId;
        public boolean compatNotchScreen;
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        public int dialogAnim;
        /**
         * Empty until set by mainDir(String) or resolved lazily by mainDir().
         */
        private String mainDirPath;

        public Options(Context context) {
            // Only the first non-null context is kept; later Options never replace it, and the
            // null passed by options() leaves it unchanged.
            if (null == appContext) {
                appContext = context;
            }
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Set the authority.
         *
         * @param authority The authority.
         * @return {@link Options}.
         */
        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options compatNotchScreen(boolean compatNotchScreen) {
            this.compatNotchScreen = compatNotchScreen;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options dialogAnim(int dialogAnim) {
            this.dialogAnim = dialogAnim;
            return this;
        }

        public Options finishInAnim(int animIn) {
            finishInAnim = animIn;
            return this;
        }

        public Options finishOutAnim(int animOut) {
            finishOutAnim = animOut;
            return this;
        }

        public Options ignoreSslError(boolean ignore) {
            ignoreSslError = ignore;
            return this;
        }

        public String mainDir() {
            // Resolved once and cached; if the directory cannot be made the path stays unset and
            // the next call tries again.
            if (TextUtils.isEmpty(mainDirPath)) {
                // External app storage is preferred; when it is unavailable (null) the internal
                // files directory is used.
                File base = appContext.getExternalFilesDir(null);
                if (base == null) {
                    base = appContext.getFilesDir();
                }

                // Builds base/sdkProgramName, so a base of /files with the name sdk gives
                // /files/sdk.
                if (SdkFileIO.mkdirs(base, sdkProgramName)) {
                    mainDirPath = base.getAbsolutePath() + File.separator + sdkProgramName;
                }
            }

            return mainDirPath;
        }

        public Options recoveryDomainGroup(String[][] matrix, String[] apiVector, DomainRecovery.Listener listener) {
            recoveryDomainMatrix = matrix;
            checkApiVector = apiVector;
            domainChangedListener = listener;

            return this;
        }

        public Options sdkBuildType(String buildType) {
            sdkBuildType = buildType;
            return this;
        }

        public Options sdkDisplayName(String name) {
            sdkDisplayName = name;
            return this;
        }

        public Options sdkProgramName(String name) {
            sdkProgramName = name;
            return this;
        }

        public Options sdkVersion(String version) {
            sdkVersion = version;
            return this;
        }

        public Options startInAnim(int animIn) {
            startInAnim = animIn;
            return this;
        }

        public Options startOutAnim(int animOut) {
            startOutAnim = animOut;
            return this;
        }

        public Options theme(int themeId) {
            this.themeId = themeId;
            return this;
        }

        @Override
        public String toString() {
            // Calls userAgent(), so printing the options builds the User-Agent string through
            // Headers.
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkProgramName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDirPath + '\'' +
                    ", userAgent='" + userAgent() + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        /**
         * SDK 是否自动上传异常
         */
        public Options uploadCrash(boolean upload) {
            uploadCrash = upload;
            return this;
        }

        /**
         * Customize the User Agent that will be sent to servers.
         *
         * @param ua Customized User-Agent item.
         * @return Next {@link Options}.
         */
        public Options userAgent(UserAgent ua) {
            userAgents.add(ua);

            return this;
        }

        /**
         * Return the User-Agent string built by {@link Headers}.
         *
         * @return The User-Agent string.
         */
        public String userAgent() {
            return Headers.userAgent();
        }

        /**
         * SDK's used directory, default dir is on the external storage that is
         * preferred.
         *
         * @param mainDir The sdk working dir.
         * @return {@link Options}.
         */
        public Options mainDir(String mainDir) {
            // A path set here wins over the lazy default, since mainDir() only resolves when the
            // path is empty.
            mainDirPath = mainDir;
            return this;
        }
    }

    /**
     * Supplies the device id, registered through withProperty.
     */
    public interface PropertyContainer {
        String deviceId();
    }

    /**
     * Supplies the current user's fields, registered through withUser.
     */
    public interface UserContainer {
        String id();

        String name();

        String state();
    }
}
