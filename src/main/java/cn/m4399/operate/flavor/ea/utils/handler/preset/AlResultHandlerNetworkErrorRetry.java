/*
 * A network-error dialog that is also a link in a result-handler chain. A network error shows the
 * dialog, or shows a toast if the dialog is already visible. Any other result, including other
 * failures, closes the dialog if it is open and goes to the next handler. Retry calls the login
 * callback's onDone.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog implements ResultHandler<T> {

    public AlResultHandlerNetworkErrorRetry(Activity owner, final LoginCallback callback) {
        super(owner,
                new Builder()
                        .positiveButton(Res.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onDone();
                            }
                        }));
    }


    @Override
    public void onResult(AlResult<T> result, ResultCallback<T> chain) {
        if (result.isNetworkError()) {
            // A repeated network error while the dialog is open shows a toast rather than calling
            // show() again.
            if (isShowing()) {
                ActivityExt.toast(Res.string("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            chain.onResult(result);
        }
    }
}
