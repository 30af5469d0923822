/*
 * Finishes the selection step of an interactive login: with code 0 and an implementation, it
 * records the caller's callback as OneKeyMain's current login callback and starts that
 * implementation's login with the config from the earlier result; otherwise the caller gets the
 * code with a null account.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.support.AlResult;

class LoginImplInitCallback implements LoginImplSelector.LoginImplCallback {
    final ConfigFinishedListener configFinished;
    final AlResult result;

    LoginImplInitCallback(ConfigFinishedListener configFinished, AlResult result) {
        this.configFinished = configFinished;
        this.result = result;
    }

    @Override
    public void onResult(long code, String message, CarrierSdk impl) {
        if (code == 0 && impl != null) {
            configFinished.oneKeyMain.loginCallback = configFinished.callback;
            impl.login(configFinished.activity, (ClientConfig) result.data(),
                    configFinished.authUiConfig, configFinished.callback, configFinished.carrierCallback);
        } else {
            configFinished.callback.onResult(code, message, null);
        }
    }
}
