/*
 * Hands out JULLogger wrappers by name and sets up java.util.logging for the SDK. SKETCH and
 * DEVELOPER are builtin channels, and every other requested name is recorded as a custom logger.
 * init takes an Options builder, creates the log directory, may turn on the developer channel, and
 * has LogConfigBuilder build and load a configuration text. Options picks the misc JSON in a fixed
 * order: a verbose-debug override first, then a readable file, then the JSON given in code.
 * getNewestLogFile scans the configured directory for the most recently modified jul- file.
 */
package cn.m4399.operate.support.log;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JUL 日志接口
 */
public class JUL {
    static final String SKETCH_LOGGER_NAME = "SKETCH";
    /**
     * Built during class initialization. The static block below then sets its level, overriding
     * any level getLogger gave it.
     */
    public static final JULLogger sLog = getLogger(SKETCH_LOGGER_NAME);
    static final String DEVELOPER_LOGGER_NAME = "DEVELOPER";
    public static final JULLogger dLog = getLogger(DEVELOPER_LOGGER_NAME);
    // Operate 模块所有日志的 LogTag
    final static String OPERATE_TAG = "OPERATE";

    // Log files directory
    private static String logDirectory;

    // Builtin and custom loggers
    static final Set<String> builtinLoggers = new TreeSet<>();
    /**
     * Concurrent set because getLogger may be called from any thread. It is still null while sLog
     * and dLog are being initialized, since static fields run in textual order.
     */
    protected static final Set<String> customLoggers = new ConcurrentSkipListSet<>();

    static {
        // 常用的两个内置通道初始化
        sLog.setLevel(Level.FINER);
        builtinLoggers.add(SKETCH_LOGGER_NAME);
        // Runs after getLogger, so DEVELOPER ends up OFF even when OPERATE verbose logging raised
        // it to FINER.
        dLog.setLevel(Level.OFF);
        builtinLoggers.add(DEVELOPER_LOGGER_NAME);
    }

    public static JULLogger getLogger(String name) {
        // Builtin names are never recorded as custom loggers.
        if (!name.equals(SKETCH_LOGGER_NAME) && !name.equals(DEVELOPER_LOGGER_NAME)) {
            // Guards the class-initialization window in which sLog and dLog call this method
            // before customLoggers is assigned.
            if (customLoggers != null) {
                customLoggers.add(name);
            }
        }

        // Logger.getLogger returns one shared Logger per name, but each call wraps it in a new
        // JULLogger. A level set on one wrapper therefore does not change another.
        Logger logger = Logger.getLogger(name);
        JULLogger juLogger = new JULLogger(logger);
        // Verbose logging for the OPERATE tag raises each new wrapper to FINER.
        if (Log.isLoggable(OPERATE_TAG, Log.VERBOSE)) {
            juLogger.setLevel(Level.FINER);
        }

        return juLogger;
    }

    public static String getNewestLogFile() {
        // Stays null until init receives a non-null logDir.
        if (logDirectory == null) {
            return null;
        }

        File[] logFileList = new File(logDirectory).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filenameToCheck) {
                // Matches names such as "jul-sdk-0.txt".
                return filenameToCheck.matches("jul-.*-.*.txt");
            }
        });

        // listFiles returns null when the directory is missing or cannot be read, and that case
        // returns null here.
        if (logFileList != null && logFileList.length > 0) {
            // Find the newest file
            File newestFile = logFileList[0];
            for (File file : logFileList) {
                // Strict comparison, so on equal times the earlier file in listing order is kept.
                if (file.lastModified() > newestFile.lastModified()) {
                    newestFile = file;
                }
            }

            return newestFile.getAbsolutePath();
        }

        return null;
    }

    /**
     * Initialize config file for Java Util Log.
     *
     * Please call this method before using any api provided by JavaUtil logger.
     */
    public static void init(JUL.Options options) {
        // The assignment always happens, so a null logDir in the options also clears a directory
        // set by an earlier init.
        if ((logDirectory = options.logDir) != null) {
            File dir = new File(logDirectory);
            if (!dir.exists()) {
                boolean success = dir.mkdirs();
                // A failed mkdirs is only logged, and configuration continues.
                sLog.i("Create log dir '{0}' success? {1}", logDirectory, success);
            }
        }

        // Only ever raises the developer channel. false leaves its current level as it is.
        if (options.devLog) {
            dLog.setLevel(Level.FINE);
        }

        sLog.i(options.toString());

        // The configuration is built from the options, logged, and then loaded, in that order.
        LogConfigBuilder configBuilder = new LogConfigBuilder(options.depends);
        String config = configBuilder.buildConfig(options);
        sLog.i(config);
        configBuilder.loadConfig(config);
    }

    public static class Options {
        /**
         * Starts as an empty object and is the last fallback of resolveMisc.
         */
        private JSONObject misc = new JSONObject();
        String miscPath;
        Map<String, List<String>> depends = new HashMap<>();
        String logDir;
        boolean devLog = false;
        String buildType = "release";

        /**
         * DEBUG FLAG
         *
         * @return 添加 DEBUG 配置后的 JSON
         */
        private JSONObject debugMisc() {
            if (Log.isLoggable(OPERATE_TAG.toUpperCase(), Log.VERBOSE)) {
                // Sets the root level and the console handler level to finer.
                String override = "{\"level\":\"finer\",\"console_handler\":{\"level\":\"finer\"}}";
                try {
                    return new JSONObject(override);
                } catch (JSONException ignored) {
                }
            }

            return null;
        }

        private JSONObject readMiscFile(String miscPath) {
            if (miscPath != null) {
                File miscFile = new File(miscPath);
                if (SdkFileIO.accessible(miscFile)) {
                    String content = SdkFileIO.read(miscFile);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            // Strips carriage returns, newlines and tabs before parsing, including
                            // any inside string values.
                            content = content.replaceAll("[\r\n\t]", "");
                            return new JSONObject(content);
                        } catch (JSONException e) {
                            // A parse failure is only logged, and null lets resolveMisc fall back
                            // to the in-code JSON.
                            sLog.w("Try read local misc file but failed: {0}", e.getMessage());
                        }
                    }
                }
            }

            return null;
        }

        // 解析 misc 配置
        JSONObject resolveMisc() {
            JSONObject debugOverride;
            // The debug override wins over both the misc file and the in-code JSON.
            if ((debugOverride = debugMisc()) != null) {
                return debugOverride;
            }

            JSONObject fileMisc = readMiscFile(miscPath);
            if (fileMisc != null) {
                return fileMisc;
            }

            return misc;
        }

        public JUL.Options buildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public JUL.Options devLogEnabled(boolean enabled) {
            this.devLog = enabled;
            return this;
        }

        public JUL.Options logDir(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public JUL.Options misc(JSONObject misc) {
            this.misc = misc;
            return this;
        }

        public JUL.Options misc(String miscPath) {
            this.miscPath = miscPath;
            return this;
        }

        public JUL.Options withDepends(String handlerKey, String[] handlers) {
            // Arrays.asList gives a fixed-size list backed by the array. Reusing a handlerKey
            // replaces its earlier list.
            this.depends.put(handlerKey, Arrays.asList(handlers));
            return this;
        }

        public JUL.Options withDepends(Map<String, List<String>> depends) {
            // Replaces the whole map, so earlier withDepends(String, String[]) entries are
            // dropped. Later ones are put into the passed map.
            this.depends = depends;
            return this;
        }

        @Override
        public String toString() {
            // miscPath and devLog are not included.
            return "Options{" +
                    "misc=" + misc +
                    ", withDepends=" + depends +
                    ", logDir='" + logDir + '\'' +
                    ", buildType='" + buildType + '\'' +
                    '}';
        }
    }
}
