/*
 * Drives the fallback chain for token requests: when selection fails it advances the config to its
 * next p3rd and selects again through OneKeyMain, and only when none remain does the caller see
 * the last failure. For a usable implementation it installs a LoginResultRelay as result listener,
 * so later failures re-enter retryOrFinish while success goes straight to the caller.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.CarrierSdk;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.support.AlLog;

class NextP3rdCallback implements LoginImplSelector.LoginImplCallback {
    final OneKeyMain oneKeyMain;
    final ResultCallback2 callback;
    final ClientConfig config;

    NextP3rdCallback(OneKeyMain oneKeyMain, ResultCallback2 callback, ClientConfig config) {
        this.oneKeyMain = oneKeyMain;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void onResult(long code, String message, CarrierSdk impl) {
        AlLog.d("====== 2.0 Login-%s getLoginImpl? %s, %s", impl == null ? "None" : impl.getCarrierName(), code, message);
        if (code != 0 || impl == null) {
            AlLog.v("////// cannot support service, has next p3rd? %s", config.hasNextP3rd());
            retryOrFinish(code, message);
        } else {
            AlLog.v("////// %s available", impl.getCarrierName());
            impl.setResultListener(new LoginResultRelay(this));
        }
    }

    final void retryOrFinish(long code, String message) {
        if (config.hasNextP3rd()) {
            // Retry with the next p3rd.
            AlLog.v("/=/=/=/======== WARING: retry more p3rd....");
            config.nextP3rd();
            // Re-enters selection with the same callback and config, so the chain repeats until a
            // p3rd succeeds or hasNextP3rd turns false.
            oneKeyMain.selectLoginImpl(config, callback);
        } else {
            callback.onResult(code, message);
        }
    }
}
