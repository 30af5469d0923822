package com.unicom.online.account.shield;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the China Unicom one-key login SDK, a carrier's sign-in service that no registry
 * serves. After init, a pre-login reads the SIM's number and gives the masked number and an
 * access code valid for two minutes; the login page is the project's own (CuLoginActivity). No
 * carrier gateway is reached: the access code names its number after its last dot, which the
 * stand-in back end reads where the real one would ask the carrier.
 */
public final class UniAccountHelper {
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();
    private static final long CODE_LIFE_MS = 2 * 60 * 1000;
    private Context context;
    private boolean useCache = true;
    private String cached;
    private long expiredTime;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void setUseCacheFlag(boolean useCache) {
        this.useCache = useCache;
    }

    public void init(Context context, String appKey, boolean debug) {
        this.context = context.getApplicationContext();
    }

    /**
     * Answers at once; with the cache on, an unexpired answer is given again.
     */
    public void preLogin(int timeoutMs, ResultListener listener) {
        if (useCache && cached != null && System.currentTimeMillis() < expiredTime) {
            listener.onResult(cached);
            return;
        }
        String number = null;
        try {
            TelephonyManager tm = context == null ? null
                    : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException ignored) {
        }
        JSONObject json = new JSONObject();
        try {
            if (number == null || number.length() < 7) {
                cached = null;
                json.put("resultCode", 80001).put("resultMsg", "no number to pre-login");
            } else {
                expiredTime = System.currentTimeMillis() + CODE_LIFE_MS;
                json.put("resultCode", 0).put("resultMsg", "success")
                        .put("mobile", number.substring(0, 3) + "****" + number.substring(number.length() - 4))
                        .put("accessCode", UUID.randomUUID().toString().replace("-", "") + "." + number)
                        .put("expiredTime", expiredTime);
                cached = json.toString();
            }
        } catch (JSONException ignored) {
        }
        listener.onResult(json.toString());
    }

    public interface ResultListener {
        void onResult(String result);
    }
}
