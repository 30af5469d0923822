package cn.m4399.operate.support.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * File helpers that report failure through their result instead of throwing. Texts are UTF-8.
 */
public class SdkFileIO {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Joins the parts with the path separator, for example join("a", "b") gives "a/b".
     */
    public static String join(String... parts) {
        final StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // The separator goes only between parts, so join("", "b") gives "b" with no leading
            // separator.
            if (builder.length() > 0) {
                builder.append(File.separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    public static boolean mkdirs(File base, String child) {
        return mkdirsIfNeed(new File(base, child));
    }

    public static boolean mkdirs(String path) {
        return mkdirsIfNeed(path);
    }

    public static boolean mkdirsIfNeed(String path) {
        return path != null && mkdirsIfNeed(new File(path));
    }

    /**
     * True when the directory exists afterwards, whether it was made now or before.
     */
    public static boolean mkdirsIfNeed(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean touchIfNeed(String path) {
        return path != null && touchIfNeed(new File(path));
    }

    /**
     * Creates the file, and its parent directories, unless it exists; true when it exists
     * afterwards.
     */
    public static boolean touchIfNeed(File file) {
        if (file.isFile()) {
            return true;
        }
        final File parent = file.getParentFile();
        try {
            // A bare file name has no parent, so no directories are made for it.
            return (parent == null || mkdirsIfNeed(parent)) && file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean accessible(String path) {
        return path != null && accessible(new File(path));
    }

    public static boolean accessible(File file) {
        return file.exists() && file.canRead();
    }

    public static String read(String path) {
        return path == null ? "" : read(new File(path));
    }

    /**
     * The whole text of the file, or "" when it can't be read.
     */
    public static String read(File file) {
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            // Sized to the length at opening; the loop keeps filling it because one read may
            // return fewer bytes.
            final byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                final int count = input.read(data, read, data.length - read);
                // A file that shrank since its length was taken ends early, and only the bytes
                // read are decoded.
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, UTF_8);
        } catch (IOException e) {
            return "";
        } finally {
            SdkIO.close(input);
        }
    }

    /**
     * Replaces the file's text, creating the file if needed.
     */
    public static boolean write(String path, String content) {
        if (!touchIfNeed(path)) {
            return false;
        }
        OutputStream output = null;
        try {
            // FileOutputStream truncates the file first, so old text longer than the new one does
            // not remain.
            output = new FileOutputStream(path);
            output.write(content.getBytes(UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            SdkIO.close(output);
        }
    }

    /**
     * Deletes a file, or a directory with all it holds; true when nothing is left.
     */
    public static boolean rm(String path) {
        // A null path counts as nothing left.
        return path == null || rm(new File(path));
    }

    private static boolean rm(File file) {
        // listFiles gives null for a plain or missing file, so recursion stops there; children go
        // first because a directory must be empty to delete.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                rm(child);
            }
        }
        // Also true when the file was already gone; a child that could not be removed makes the
        // directory's delete fail too.
        return file.delete() || !file.exists();
    }

    /**
     * Lets other apps, such as the package installer, read the file or enter the directory.
     */
    public static boolean chmod(String path) {
        final File file = new File(path);
        // Readable by everyone, not only the owner; a directory also needs execute permission to
        // be entered.
        return file.setReadable(true, false) && (file.isFile() || file.setExecutable(true, false));
    }
}
