/*
 * Web dialog that loads a page into the "m4399_ope_maintain_dialog" layout. bindExtras registers a
 * JavaScript bridge named "opeNativeApi": page events go to ClickEventReporter, domain failures go
 * to the network recovery reporter, and performAction turns window flag 2 off around the base
 * action. A cancelable dialog also shows a close button that dismisses it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.network.NetworkContext;

import org.json.JSONException;

class MaintainDialog extends HtmlDialog {
    private final boolean cancelable;

    MaintainDialog(final Activity context, String uri, String title, boolean cancelable) {
        super(context, uri, 2,
                new AbsDialog.Builder()
                        .theme(Res.style("m4399.Theme.Dialog.Base"))
                        .layout(Res.layout("m4399_ope_maintain_dialog"))
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .title(title)
                        .cancelable(cancelable)
        );

        // bindExtras reads this field to decide whether to show and wire the close button.
        this.cancelable = cancelable;
        // Makes getOwnerActivity, used by the bridge and by performAction, return this Activity.
        setOwnerActivity(context);
    }

    @Override
    protected void bindExtras() {
        super.bindExtras();

        // Js interface.
        this.webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(),
                this.webView,
                this,
                "",
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // None.
                    }
                }) {
            @Override
            @JavascriptInterface
            public void forwardEvent(int event, String msg) {
                // Page events are handed to ClickEventReporter.postToastEvent with the same
                // arguments.
                ClickEventReporter.postToastEvent(event, msg);
            }

            @Override
            @JavascriptInterface
            public void performAction(String js) throws JSONException {
                // Clear window flag 2 while the action runs, restore it a second later.
                MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().clearFlags(2);
                    }
                });
                super.performAction(js);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().addFlags(2);
                    }
                }, 1000);
            }

            @Override
            @JavascriptInterface
            public void reportDomain(String url, int errorCode) {
                // Passes the failing URL and error code from the page to the network recovery
                // component.
                NetworkContext.recovery().reportHttp(url, errorCode);
            }
        }, "opeNativeApi");

        // Close button, only when cancelable.
        if (cancelable) {
            // Shows the close view. A non-cancelable dialog leaves that view as the layout defines
            // it.
            setVisibleOrInvisible(Res.id("m4399_ope_id_iv_close"), true);
            setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
