package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import cn.com.chinatelecom.account.api.CtSetting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the China Telecom one-key login SDK, a carrier's sign-in service that no registry
 * serves. After init, a pre-login reads the SIM and gives an access code valid for two minutes;
 * the auth page shows nothing and answers at once with that access code and a fresh auth code,
 * using the access code up. No carrier gateway is reached: the access code names its number after
 * its last dot, which the stand-in back end reads where the real one would ask the carrier.
 */
public final class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private static final long CODE_LIFE_MS = 2 * 60 * 1000;
    private Context context;
    private String accessCode;
    private long expiredTime;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context.getApplicationContext();
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = null;
        try {
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException ignored) {
        }
        if (number == null || number.length() < 7) {
            accessCode = null;
            listener.onResult(result(80001, "no number to pre-login", null));
            return;
        }
        accessCode = UUID.randomUUID().toString().replace("-", "") + "." + number;
        expiredTime = System.currentTimeMillis() + CODE_LIFE_MS;
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", accessCode).put("expiredTime", expiredTime)
                    .put("operatorType", operatorType(tm.getSimOperator()))
                    .put("number", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        } catch (JSONException ignored) {
        }
        listener.onResult(result(0, "success", data));
    }

    public void openAuthActivity(Activity activity, int layoutId, View content, ResultListener listener) {
        if (accessCode == null || System.currentTimeMillis() >= expiredTime) {
            listener.onResult(result(80104, "not pre-logged in", null));
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", accessCode).put("authCode", UUID.randomUUID().toString());
        } catch (JSONException ignored) {
        }
        accessCode = null;
        listener.onResult(result(0, "success", data));
    }

    /**
     * No page is shown, so there is nothing to close.
     */
    public void finishAuthActivity() {
    }

    private static String operatorType(String simOperator) {
        if ("46003".equals(simOperator) || "46005".equals(simOperator) || "46011".equals(simOperator)) {
            return "CT";
        } else if ("46001".equals(simOperator) || "46006".equals(simOperator) || "46009".equals(simOperator)) {
            return "CU";
        } else if (simOperator != null && simOperator.matches("4600[02478]")) {
            return "CM";
        }
        return "";
    }

    private static String result(int code, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code).put("msg", msg).putOpt("data", data);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
