/*
 * Contract for a carrier-specific login backend. An implementation is given a carrier string
 * through setCarrier and reports through isSupported whether it can run. It then requests a token
 * and performs the login, delivering results through the callbacks it is given. It also exposes
 * its name and the current session state.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.ClientConfig;

public interface CarrierSdk {
    /**
     * Nine combined tags of the form CT/CU/CM plus a carrier word, kept as they stand.
     */
    String CT_MOBILE = "CtMobile";
    String CT_UNICOM = "CtUnicom";
    String CT_TELECOM = "CtTelecom";
    String CU_MOBILE = "CuMobile";
    String CU_UNICOM = "CuUnicom";
    String CU_TELECOM = "CuTelecom";
    String CM_MOBILE = "CmMobile";
    String CM_TELECOM = "CmTelecom";
    String CM_UNICOM = "CmUnicom";

    /**
     * Lowercase carrier keys; UNICOM and UNICOM_NAME hold the same string, so a comparison against
     * one also matches the other.
     */
    String MOBILE = "mobile";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String CMCC = "cmcc";
    String WO = "wo";
    String UNICOM_NAME = "unicom";
    String TIANYI = "tianyi";

    void setCarrier(String carrier);

    boolean isSupported();

    void requestToken(ClientConfig clientConfig, ResultCallback2 callback);

    void setResultListener(ResultCallback2 callback);

    void login(Activity activity, ClientConfig clientConfig, AuthUiConfig uiConfig,
               IdNameCallback idNameCallback, CarrierCallback callback);

    String getCarrierName();

    PreLoginStatus3 getSession();
}
