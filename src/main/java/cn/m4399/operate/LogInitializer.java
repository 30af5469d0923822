/*
 * Configures JUL logging with a directory and config file under the SDK main directory, a
 * dependency list for each module name, a fixed release build type, and developer logging switched
 * by isDebug.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.log.JUL;

import java.io.File;

class LogInitializer {
    private static final String[] DEPENDS_DEFAULT = new String[]{"Support", "Network", "Provider"};
    /**
     * Account and Fab use this longer list, which adds Authentication to the three base modules.
     */
    private static final String[] DEPENDS_ACCOUNT = new String[]{"Support", "Network", "Provider", "Authentication"};

    static void initLog(boolean isDebug) {
        // Logs go to the "log" folder under the main directory, and the config file logging.json
        // sits inside it.
        String path = AlContext.options().mainDir() + File.separator + "log";
        String miscPath = path + File.separator + "logging.json";
        JUL.init(new JUL.Options()
                .misc(miscPath)
                .withDepends("Account", DEPENDS_ACCOUNT)
                .withDepends("Action", DEPENDS_DEFAULT)
                .withDepends("Aga", DEPENDS_DEFAULT)
                .withDepends("DLL", DEPENDS_DEFAULT)
                .withDepends("Fab", DEPENDS_ACCOUNT)
                .withDepends("FaceVerify", DEPENDS_DEFAULT)
                .withDepends("Initialize", DEPENDS_DEFAULT)
                .withDepends("GameService", DEPENDS_DEFAULT)
                .withDepends("Pay", DEPENDS_DEFAULT)
                .withDepends("Record", DEPENDS_DEFAULT)
                .withDepends("Upgrade", DEPENDS_DEFAULT)
                .logDir(path)
                .buildType("release")
                .devLogEnabled(isDebug)
        );
    }
}
