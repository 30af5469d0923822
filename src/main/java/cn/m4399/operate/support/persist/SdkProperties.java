package cn.m4399.operate.support.persist;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a file; a unit is one such file in the SDK's main directory.
 */
public class SdkProperties {
    private final File file;
    private final Properties properties;

    private SdkProperties(File file) {
        this.file = file;
        // A missing or unreadable file, or no file at all, starts the unit empty. No file is
        // created before apply().
        this.properties = file != null && SdkFileIO.accessible(file) ? load(file) : new Properties();
    }

    /**
     * The unit's properties; without a main directory they are kept in memory only.
     */
    public static SdkProperties fromUnit(String unit) {
        // Without an app context the options are never read, so the unit is kept in memory only.
        final String mainDir = AlContext.appContext() == null ? null : AlContext.options().mainDir();
        return new SdkProperties(mainDir == null ? null : new File(mainDir, unit + ".properties"));
    }

    /**
     * The file's properties; empty when it can't be read.
     */
    public static Properties load(File file) {
        final Properties properties = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            properties.load(input);
        } catch (IOException e) {
            // The properties read before the failure are kept.
            e.printStackTrace();
        } finally {
            SdkIO.close(input);
        }
        return properties;
    }

    /**
     * Overwrites the whole file with the properties. Returns false when the file can't be opened
     * or written.
     */
    public static boolean store(File file, Properties properties) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            properties.store(output, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            SdkIO.close(output);
        }
    }

    public String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * Changes the value in memory; {@link #apply()} writes it to the file.
     */
    public SdkProperties put(String key, String value) {
        properties.setProperty(key, value);
        return this;
    }

    public boolean apply() {
        // Always false for a unit without a file. Otherwise the file is prepared first and then
        // rewritten whole.
        return file != null && SdkFileIO.touchIfNeed(file) && store(file, properties);
    }
}
