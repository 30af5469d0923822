/*
 * Login listener handed to CuLoginActivity. It logs the result and moves the handling onto the UI
 * thread of the activity that started the login, where ResultRunnable does the work.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;

import cn.m4399.operate.CarrierCallback;
import cn.m4399.operate.IdNameCallback;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class LoginCallback implements AlListener<String> {
    final UnicomAccount account;
    final Activity activity;
    final IdNameCallback idNameCallback;
    final CarrierCallback carrierCallback;

    LoginCallback(UnicomAccount account, Activity activity,
                  IdNameCallback idNameCallback, CarrierCallback carrierCallback) {
        this.account = account;
        this.activity = activity;
        this.idNameCallback = idNameCallback;
        this.carrierCallback = carrierCallback;
    }

    @Override
    public void onFinished(final AlResult<String> result) {
        AlLog.d("====== 3.3 Login-Cu callback: %s", result.success());
        AlLog.v("****** 3.3 Login-Cu callback: %s", result);
        // runOnUiThread lets results be delivered from any thread. ResultRunnable reads this
        // object's package-visible fields.
        activity.runOnUiThread(new ResultRunnable(this, result));
    }
}
