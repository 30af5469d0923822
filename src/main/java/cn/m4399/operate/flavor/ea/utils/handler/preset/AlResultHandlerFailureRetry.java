/*
 * A non-cancelable confirm dialog that is also a link in a result-handler chain. A failed result
 * shows the dialog and goes no further. A successful one closes the dialog if it is open and is
 * passed to the next handler. The Retry button only calls the login callback's onDone, which is
 * left to carry out the retry.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements ResultHandler<T> {

    public AlResultHandlerFailureRetry(Activity owner, final LoginCallback callback) {
        super(owner,
                new Builder()
                        .width(Res.dimen("m4399_dialog_width_304"))
                        .title(Res.string("m4399_ea_al_result_handler_failure_dialog_title"))
                        .cancelable(false)
                        .positiveButton(Res.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onDone();
                            }
                        }),
                Res.string("m4399_ea_al_result_handler_failure_dialog_message"));
    }


    @Override
    public void onResult(AlResult<T> result, ResultCallback<T> chain) {
        // A failure never reaches chain, so the later handlers see only successful results.
        if (!result.success()) {
            show();
        } else {
            // Closes the dialog left open by an earlier failure before passing the success on.
            if (isShowing()) dismiss();
            chain.onResult(result);
        }
    }
}
