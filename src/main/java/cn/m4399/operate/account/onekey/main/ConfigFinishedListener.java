/*
 * Bridges a finished client-config load into the login flow. On success it hands the config to the
 * shared selector, with a LoginImplInitCallback that holds this listener and the result so the
 * chosen carrier implementation can log in with the stored activity, UI config and callbacks. On
 * failure it reports through OneKeyMain.notifyFailure, which also clears the login callback and
 * may reload the config.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ConfigFinishedListener implements AlListener<ClientConfig> {
    final OneKeyMain oneKeyMain;
    final IdNameCallback callback;
    final Activity activity;
    final AuthUiConfig authUiConfig;
    final CarrierCallback carrierCallback;

    ConfigFinishedListener(OneKeyMain oneKeyMain, IdNameCallback callback, Activity activity, AuthUiConfig authUiConfig, CarrierCallback carrierCallback) {
        this.oneKeyMain = oneKeyMain;
        this.callback = callback;
        this.activity = activity;
        this.authUiConfig = authUiConfig;
        this.carrierCallback = carrierCallback;
    }

    @Override
    public void onFinished(AlResult<ClientConfig> result) {
        if (result.success()) {
            oneKeyMain.selector.select(result.data(), new LoginImplInitCallback(this, result));
        } else {
            OneKeyMain.notifyFailure(callback, result.code(), result.message());
        }
    }
}
