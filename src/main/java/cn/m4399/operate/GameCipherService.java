/*
 * Holds one process-wide `HybridCipher` built from a remote key and uses it to wrap request
 * bodies. `init` must succeed, as `isReady` shows, before `encryptParams` is called.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.security.GeneralSecurityException;

public class GameCipherService {

    public static final GameCipherService instance = new GameCipherService();

    public static final JULLogger logger = JUL.getLogger("GameService");
    private HybridCipher crypto;

    public void init(String remoteKey) {
        try {
            // If construction throws, the exception is only printed and `crypto` keeps its
            // previous value, which is null on the first call.
            crypto = new HybridCipher(remoteKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return crypto != null;
    }

    public ChainedMap<String, String> encryptParams(String body)
            throws GeneralSecurityException {
        // Encrypted data
        ChainedMap<String, String> map = new ChainedMap<>();
        // The encrypted key and IV travel with the ciphertext, and all three come from the same
        // cipher instance.
        map.put("es", crypto.encryptedAesKey);
        map.put("eiv", crypto.encryptedIv);
        map.put("data", crypto.encrypt(body));
        map.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        return map;
    }

    public HybridCipher getCipher() {
        return crypto;
    }
}
