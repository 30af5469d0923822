/*
 * Hybrid encryption around an RSA public key. The constructor parses the key, generates a random
 * 128-bit AES key and a random IV, and keeps both in RSA-encrypted, Base64 form in package-visible
 * fields. encrypt, encryptBytes and decrypt then use AES-CBC with that same key and IV, so decrypt
 * only reads text made by the same instance. verifySignature checks MD5withRSA signatures against
 * the public key.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class HybridCipher {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final String RSA_TRANSFORM = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";
    /**
     * Matches the PEM header, the footer, and every newline, carriage return or space, so
     * replaceAll leaves only the Base64 body of the key.
     */
    private static final String PUBLIC_KEY_PATTERN =
            "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private final PublicKey publicKey;
    /**
     * Base64 of the AES key after RSA encryption; encryptedIv holds the IV in the same form.
     */
    final String encryptedAesKey;
    private final SecretKey aesKey;
    final String encryptedIv;
    private final IvParameterSpec iv;

    /**
     * Initialize by public key.
     * <p/>
     * $publicKey should be an RSA key, will be used to encrypt AES key
     */
    HybridCipher(String publicKey)
            throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // After stripping, the bytes must be an X.509 SubjectPublicKeyInfo; any other format makes
        // generatePublic throw InvalidKeySpecException.
        byte[] rawKey = Base64.decode(publicKey.replaceAll(PUBLIC_KEY_PATTERN, ""), Base64.DEFAULT);
        this.publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(rawKey));

        // Generate a new AES key
        KeyGenerator gen;
        gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        aesKey = gen.generateKey();

        // Generate a random iv.
        byte[] ivData = new byte[aesKey.getEncoded().length];
        new SecureRandom().nextBytes(ivData);
        iv = new IvParameterSpec(ivData);

        // 1. Construct RSA cipher.
        // 2. Encrypt AES key with RSA cipher.
        Cipher encryptCipher = Cipher.getInstance(RSA_TRANSFORM);
        encryptCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
        // PKCS#1 v1.5 padding takes up to the key length in bytes minus 11, so the 16-byte key
        // fits in one block for any common RSA size. Base64.DEFAULT wraps lines and adds a
        // trailing newline to the string.
        this.encryptedAesKey =
                Base64.encodeToString(encryptCipher.doFinal(aesKey.getEncoded()), Base64.DEFAULT);

        // Encrypt iv
        encryptCipher = Cipher.getInstance(RSA_TRANSFORM);
        encryptCipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
        this.encryptedIv =
                Base64.encodeToString(encryptCipher.doFinal(iv.getIV()), Base64.DEFAULT);
    }

    /**
     * Encrypt bytes.
     */
    public byte[] encryptBytes(byte[] rawContent)
            throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        // Each call builds its own Cipher from the instance's key and IV, so calls don't share
        // cipher state.
        Cipher cipher = Cipher.getInstance(AES_TRANSFORM);
        cipher.init(Cipher.ENCRYPT_MODE, this.aesKey, this.iv);
        return cipher.doFinal(rawContent);
    }

    /**
     * Encrypt text.
     */
    public String encrypt(String plainText) throws GeneralSecurityException {
        // The text is encoded as UTF-8 first. The Base64 output uses Android's default flags, so
        // it contains line breaks and ends with a newline.
        return Base64.encodeToString(encryptBytes(plainText.getBytes(UTF8_CHARSET)), Base64.DEFAULT);
    }

    /**
     * Decrypt a Base64 string.
     */
    public String decrypt(String base64Cipher)
            throws IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Input not made with this instance's key and IV usually fails in doFinal with
        // BadPaddingException.
        byte[] cipherBinary = Base64.decode(base64Cipher, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, this.aesKey, this.iv);
        return new String(cipher.doFinal(cipherBinary), UTF8_CHARSET);
    }

    /**
     * Verify text and its signature:
     */
    public boolean verifySignature(String rawContent, String base64Signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Verifies over the UTF-8 bytes of the text, so the signer must have used the same
        // encoding. A wrong signature returns false; malformed signature bytes can throw
        // SignatureException.
        byte[] content = rawContent.getBytes(UTF8_CHARSET);
        byte[] signature = Base64.decode(base64Signature, Base64.DEFAULT);

        Signature sign = Signature.getInstance("MD5withRSA");// 用公钥验证
        sign.initVerify(this.publicKey);
        sign.update(content);

        return sign.verify(signature);
    }
}
