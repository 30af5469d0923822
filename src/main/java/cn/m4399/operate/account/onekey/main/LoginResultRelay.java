package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ResultCallback2;

class LoginResultRelay implements ResultCallback2 {
    final NextP3rdCallback nextP3rd;

    LoginResultRelay(NextP3rdCallback nextP3rd) {
        this.nextP3rd = nextP3rd;
    }

    @Override
    public void onResult(long code, String message) {
        // On success, pass the result to the caller; otherwise retry or finish.
        if (code == 0L) {
            nextP3rd.callback.onResult(code, message);
        } else {
            nextP3rd.retryOrFinish(code, message);
        }
    }
}
