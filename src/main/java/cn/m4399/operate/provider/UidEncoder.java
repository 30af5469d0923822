package cn.m4399.operate.provider;

import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the uid and device JSON for the "env" param: AES/CBC with the MD5 of the game key as
 * key, the random IV put before the cipher text, all in Base64.
 */
class UidEncoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * @return The encrypted text, or null when it cannot be encrypted.
     */
    String encrypt(String uid) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (null == config || null == uid) {
            return null;
        }

        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(config.getGameKey().getBytes(UTF8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(uid.getBytes(UTF8));

            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            ProviderHub.logger.w("Encrypt uid failed: " + e.getMessage());
            return null;
        }
    }
}
