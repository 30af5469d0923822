package cn.m4399.operate.support.security;

import android.text.TextUtils;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class Sign {

    private static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        // A null text throws.
        return new String(Hex.encodeHex(md5Digest().digest(text.getBytes(Charset.forName("UTF-8")))));
    }

    /**
     * The digest of the file's content, or "" when it can't be read.
     */
    public static String md5(File file) {
        final MessageDigest digest = md5Digest();
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            // The file is read in 16 KiB pieces, so it is never held in memory whole.
            final byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return new String(Hex.encodeHex(digest.digest()));
        } catch (IOException e) {
            // A missing file also ends here, because FileNotFoundException is an IOException.
            return "";
        } finally {
            SdkIO.close(input);
        }
    }

    /**
     * Whether the file at the path has the given digest, in either case; false when either is
     * missing.
     */
    public static boolean equalMd5(String path, String md5) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(md5)) {
            return false;
        }
        final File file = new File(path);
        // A directory or a missing file gives false without being read. Since an unreadable file
        // gives "", it never equals a non-empty digest.
        return file.isFile() && md5.equalsIgnoreCase(md5(file));
    }
}
