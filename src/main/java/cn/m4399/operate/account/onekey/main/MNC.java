package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.CmUnionLogin;
import cn.m4399.operate.CtUnionLoginService;
import cn.m4399.operate.account.onekey.cu.UnicomAccount;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

import java.util.Arrays;
import java.util.List;

/**
 * The mobile network of the SIM; the order matches PreLoginStatus3's operator types.
 */
public enum MNC {
    /**
     * The constants are in the order of PreLoginStatus3's operator types, so do not reorder them
     * or insert one between them.
     */
    Mobile("mobile", "46000", "46002", "46004", "46007", "46008"),
    Unicom("unicom", "46001", "46006", "46009"),
    Telecom("ct", "46003", "46005", "46011"),
    /**
     * Other has no codes, so of() returns it only as the fallback. Its "unicom" prefix gives it
     * the Unicom logo resource.
     */
    Other("unicom");

    private final String resPrefix;
    private final List<String> codes;

    MNC(String resPrefix, String... codes) {
        this.resPrefix = resPrefix;
        this.codes = Arrays.asList(codes);
    }

    /**
     * The raw operator code (MCC and MNC) of the SIM, "" when unknown.
     */
    public static String value() {
        try {
            TelephonyManager tm = (TelephonyManager) AlContext.appContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The SIM is read again on every call; nothing is cached.
     */
    public static MNC current() {
        return of(value());
    }

    private static MNC of(String code) {
        for (MNC mnc : values()) {
            if (mnc.codes.contains(code)) {
                return mnc;
            }
        }
        return Other;
    }

    /**
     * The major type of a raw operator code, "unknown" for other networks.
     */
    public static String mnType(String code) {
        // For example, "46001" gives Unicom, lower-cased to "unicom". That name is kept only when
        // TYPES lists it.
        return MajorTypes.opt(of(code).name().toLowerCase(), "unknown");
    }

    /**
     * Logs which third-party service now serves which network.
     */
    public static void showP3rdAndMNC(int p3rdRes) {
        AlLog.d("====== 3rd service: %s, MNC: %s(%s)", Res.getString(p3rdRes), current().name(), value());
    }

    /**
     * The login of a service type, which names the SDK and this network, e.g. "CmMobile"; null when
     * the type does not fit this network.
     */
    public CarrierSdk loginImpl(String serviceType, String majorType) {
        // The service type is an SDK prefix plus this network's name, so Unicom accepts
        // "CmUnicom", "CtUnicom" and "CuUnicom". Anything else gives null.
        if (this == Other || TextUtils.isEmpty(serviceType)) {
            return null;
        } else if (serviceType.equals("Cm" + name())) {
            return new CmUnionLogin(serviceType, majorType);
        } else if (serviceType.equals("Ct" + name())) {
            return new CtUnionLoginService(serviceType, majorType);
        } else if (serviceType.equals("Cu" + name())) {
            return new UnicomAccount(serviceType, majorType);
        }
        return null;
    }

    public int displayName() {
        // The resource name comes from the lower-cased constant name, such as
        // "m4399_login_mnc_telecom", so renaming a constant needs a matching string.
        return Res.string("m4399_login_mnc_" + name().toLowerCase());
    }

    public int defaultAppLogo() {
        // This uses resPrefix, not the name, so Telecom looks up "ct_account_default_app_logo".
        return Res.drawable(resPrefix + "_account_default_app_logo");
    }

    public static final class MajorTypes {
        private static final List<String> TYPES = Arrays.asList(
                CarrierSdk.MOBILE, CarrierSdk.UNICOM, CarrierSdk.TELECOM);

        /**
         * The major type of a network name, or the fallback for a network not listed.
         */
        public static String opt(String name, String fallback) {
            return TYPES.contains(name) ? name : fallback;
        }
    }
}
