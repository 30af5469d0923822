/*
 * Shows a change-password web page in a dialog with its own title bar. On open it checks the OAuth
 * session and closes itself when no valid user is found. It also installs a web client that runs a
 * timeout-check script after each page load and watches page URLs. A URL containing result=success
 * opens a confirm dialog; its button logs the user out and broadcasts close to the dialogs. Load
 * errors keep the base dialog's handling and are also sent as an event report.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.EventReport;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.DialogLayoutHelper;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.OauthRequest;

public class ChangePasswordDialog extends ViceDialog {
    /**
     * Shown in the Navigation bar below, because the Builder passed to the base class gets no
     * title.
     */
    private final String title;

    public ChangePasswordDialog(Activity activity, String url, String title, boolean fullScreen) {
        super(activity, url, new AbsDialog.Builder(), fullScreen);
        this.title = title;
    }

    @Override protected void bindExtras() {
        super.bindExtras();

        OauthRequest.requestOauth(new AlListener<OauthModel>() {
            @Override public void onFinished(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                if (oauthModel == null || !oauthModel.userValid()) {
                    ChangePasswordDialog.this.dismiss();
                    // Codes 606 to 609 go to the shared login-error handler. Any other failure
                    // only shows its message.
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        AccountFacade.handleLoginError(ProviderHub.getInstance().getActivity(),
                                result.code(),
                                result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        // Replaces the base web client so every finished page gets the script, error handler and
        // interceptor below.
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Passes the page body's HTML to the page's own window.TimeoutCheck.checkResponse
                // function.
                ChangePasswordDialog.this.webView.loadUrl(
                        "javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                        new UrlErrorHandler() {
                            @Override public void onUrlError(String errorUrl, String errorHtml) {
                                // Keeps the base dialog's error behaviour, then reports the
                                // failing URL, the web view's user agent and the error HTML.
                                ChangePasswordDialog.super.onUrlError(errorUrl, errorHtml);
                                new EventReport().url(errorUrl)
                                        .userAgent(ChangePasswordDialog.this.webView.getUserAgent())
                                        .error(errorHtml)
                                        .report();
                            }
                        },

                        new UrlInterceptor() {
                            @Override
                            public boolean test(String u) {
                                // Matches anywhere in the URL, for example
                                // .../done?result=success&x=1.
                                return u.contains("result=success");
                            }

                            @Override
                            public boolean intercept(WebView view, String url) {
                                // The confirmation's only button dismisses it, logs out and sends
                                // close broadcasts through the owner activity, so the password
                                // change ends the session.
                                new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                                        .positiveButton(Res.string("m4399_ope_confirm"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface,
                                                                        int which) {
                                                        dialogInterface.dismiss();
                                                        AccountFacade.logoutWithCallback(true);
                                                        DialogLayoutHelper.sendCloseBroadcasts(
                                                                getOwnerActivity());
                                                    }
                                                }
                                        )
                                        .title(Res.string("m4399_ope_uc_change_pwd_warning_msg")))
                                        .show();
                                // Returning true marks the URL as handled by this interceptor.
                                return true;
                            }
                        });
            }
        });

        // The back action dismisses only this dialog, with no logout.
        new Navigation(findViewById(Res.id("m4399_ope_id_container"))).title(title)
                .backAction(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismiss();
                    }
                });
    }
}
