/*
 * Handles a login result on the UI thread. Success stores the token and posts the server login;
 * failure reports the code and message to the IdNameCallback.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

class ResultRunnable implements Runnable {
    final LoginCallback loginCallback;
    final AlResult result;

    ResultRunnable(LoginCallback loginCallback, AlResult result) {
        this.loginCallback = loginCallback;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.success()) {
            loginCallback.account.accessToken = (String) result.data();
            ChainedMap<String, String> extras = new ChainedMap<>();
            if (loginCallback.account.newerCheck) {
                extras.chain("action", "confirm_login");
            }
            // Config params are added after the action entry, so a params key named action
            // replaces it. buildParams then overwrites any of its own keys.
            extras.putAll(loginCallback.account.uiConfig.getParams());

            loginCallback.account.httpClient.postLogin(loginCallback.account.apiUrl,
                    loginCallback.account.buildParams("", extras),
                    loginCallback.idNameCallback,
                    loginCallback.carrierCallback);
        } else {
            OneKeyMain.notifyFailure(loginCallback.idNameCallback, result.code(), result.message());
        }
        // Runs after both branches, resetting the selector and clearing the account's listener.
        loginCallback.account.accountApi.reset();
        loginCallback.account.loginListener = null;
    }
}
