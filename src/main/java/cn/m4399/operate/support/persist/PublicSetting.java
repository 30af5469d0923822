package cn.m4399.operate.support.persist;

import android.content.Context;

import cn.m4399.operate.support.AlContext;

import java.io.File;

/**
 * Read-only switches, such as server_environment_key, that a developer puts as properties in
 * public_setting.properties at the root of the app's files (external first, as for the main
 * directory). They are read before the SDK's options exist. A setting that is absent, or not a
 * number where one is asked, gives the default.
 */
public class PublicSetting {
    private static final String FILE_NAME = "public_setting.properties";

    public static String get(String key, String def) {
        final Context context = AlContext.appContext();
        if (context == null) {
            return def;
        }
        File base = context.getExternalFilesDir(null);
        // The external directory is null when external storage is not available, so internal files
        // are used then.
        if (base == null) {
            base = context.getFilesDir();
        }
        final File file = new File(base, FILE_NAME);
        return SdkFileIO.accessible(file) ? SdkProperties.load(file).getProperty(key, def) : def;
    }

    public static int get(String key, int def) {
        try {
            // The default goes in as text so an absent setting parses back to it; trim allows
            // spaces around the number.
            return Integer.parseInt(get(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
