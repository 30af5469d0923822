package cn.m4399.operate;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the entry of the China Mobile one-key login SDK (the code names it
 * ConfigProvider; the SDK is a carrier's sign-in service that no registry serves). A pre-login
 * reads the SIM's number and gives a masked number and a fresh token, valid for two minutes; the
 * auth page shows nothing and answers at once with that token, which it uses up. No carrier
 * gateway is reached: the token names its number after its last dot, which the stand-in back end
 * reads where the real one would ask the carrier.
 */
public class ConfigProvider {
    static final String CODE_PAGE_STARTED = "200087";
    private static final int CODE_OK = 0;
    private static final int CODE_NO_NUMBER = 80001;
    private static final int CODE_NOT_PRE_LOGIN = 80104;
    private static final long TOKEN_LIFE_MS = 2 * 60 * 1000;
    private static ConfigProvider instance;

    private Context context;
    private JsonCallback authListener;
    private CmccThemeConfig themeConfig = new ThemeConfig.Builder().build();
    private String token;
    private long expiredTime;

    private ConfigProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigProvider(context);
        }
        // The SIM is read through the context given last.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static ConfigProvider get(Context context) {
        return getInstance(context);
    }

    public void setAuthListener(JsonCallback listener) {
        authListener = listener;
    }

    public void setThemeConfig(ThemeConfig config) {
        themeConfig = config;
    }

    public CmccThemeConfig getThemeConfig() {
        return themeConfig;
    }

    public void fetchPhoneInfo(String appId, String appKey, JsonCallback2 callback, int requestCode) {
        String number = simNumber();
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            token = null;
            callback.onResult(CODE_NO_NUMBER, result(CODE_NO_NUMBER, "no number to pre-login", null));
            return;
        }
        token = UUID.randomUUID().toString().replace("-", "") + "." + number;
        expiredTime = System.currentTimeMillis() + TOKEN_LIFE_MS;
        JSONObject json = result(CODE_OK, "success", null);
        try {
            json.put("phone", number.substring(0, 3) + "****" + number.substring(number.length() - 4))
                    .put("expiredTime", expiredTime);
        } catch (JSONException ignored) {
        }
        callback.onResult(CODE_OK, json);
    }

    public void loginAuth(String appId, String appKey, JsonCallback2 callback, int requestCode) {
        if (authListener != null) {
            authListener.onResponse(CODE_PAGE_STARTED, new JSONObject());
        }
        if (token == null || System.currentTimeMillis() >= expiredTime) {
            callback.onResult(CODE_NOT_PRE_LOGIN, result(CODE_NOT_PRE_LOGIN, "not pre-logged in", null));
        } else {
            String used = token;
            token = null;
            callback.onResult(CODE_OK, result(CODE_OK, "success", used));
        }
    }

    /**
     * No page is shown, so there is nothing to close.
     */
    public void finishAuth() {
    }

    /**
     * No page is shown, so there is nothing to leave.
     */
    public void quitAuthPage() {
    }

    private String simNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number != null && number.length() >= 7 ? number : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static JSONObject result(int code, String desc, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code).put("resultDesc", desc);
            if (token != null) {
                json.put("token", token);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
