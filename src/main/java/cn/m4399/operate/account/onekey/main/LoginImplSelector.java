/*
 * Picks the carrier login implementation for the current mobile network and keeps the last one
 * chosen, which OneKeyMain uses as its carrier and session source. select answers through
 * LoginImplCallback: code -10008 with no implementation when the network is MNC.Other or no
 * implementation matches, the kept implementation at once when the carrier name is unchanged, or
 * else the outcome of a token request on the newly chosen one.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class LoginImplSelector {
    private static final String SELECT_STEP = "select_p3rd";
    /**
     * Set before the token request finishes and kept if that request fails, so a later select for
     * the same carrier reuses it without requesting a token again.
     */
    private CarrierSdk currentImpl;

    interface LoginImplCallback {
        void onResult(long code, String msg, CarrierSdk impl);
    }

    CarrierSdk getLoginImpl() {
        return currentImpl;
    }

    void select(final ClientConfig config, final LoginImplCallback callback) {
        MNC mnc = MNC.current();
        AlLog.v("****** x.0 Init LoginImpl, %s ----> %s", currentImpl == null ? MNC.Other : currentImpl.getCarrierName(), mnc.name());
        if (mnc == MNC.Other) {
            // Cleared so preLoginStatus and getCarrier stop returning a carrier from an earlier
            // network.
            currentImpl = null;
            String message = Res.getString(Res.string("m4399_login_error_over_limit"));
            callback.onResult(-10008L, message, null);
            // The error is reported only when mobile data is connected and MNC has a non-empty
            // value.
            if (isNetworkAvailable() && !TextUtils.isEmpty(MNC.value())) {
                reportError(new AlResult<>(-10008, false, message));
            }
        } else {
            // With no implementation kept yet, preLoginStatus supplies a default status, so this
            // flag comes from that default.
            boolean isSessionStatusNew = OneKeyMain.getInstance().preLoginStatus().isNewPhoneNo();

            String serviceType = config.getServiceType(isSessionStatusNew, mnc.name().toLowerCase());
            AlLog.v("****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    isSessionStatusNew, mnc.name(), serviceType);

            CarrierSdk impl = mnc.loginImpl(serviceType, MNC.MajorTypes.opt(mnc.name().toLowerCase(), "unknown"));
            if (impl == null) {
                String message = Res.getString(Res.string("m4399_login_error_over_limit"));
                callback.onResult(-10008L, message, null);
                reportError(new AlResult<>(-10008, false, message));
                return;
            } else if (currentImpl != null && currentImpl.getCarrierName().equals(impl.getCarrierName())) {
                AlLog.v("****** x.1 Use current LoginImpl ");
                callback.onResult(0L, "", currentImpl);
                return;
            }
            currentImpl = impl;
            impl.requestToken(config, new ResultCallback2() {
                @Override
                public void onResult(long code, String message) {
                    AlLog.v("****** x.1 Init LoginImpl: %s, %s", code, message);
                    AlLog.d("====== x.1 Init LoginImpl: %s, %s", code, message);
                    if (code == 0L) {
                        callback.onResult(code, message, currentImpl);
                    } else {
                        callback.onResult(code, message, null);
                    }
                }
            });
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

    private void reportError(AlResult<?> result) {
        new ErrorReport().withResult(result).setSubject(SELECT_STEP).report();
    }
}
