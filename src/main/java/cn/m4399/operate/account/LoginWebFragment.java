/*
 * Shows the web login page and catches navigations to the OAuth callback URLs. fetchOauth requests
 * such a URL as an OauthModel. When the server asks for verification, a verify dialog runs, and
 * its captcha result is sent back to the same URL until no verification is needed. Every end path
 * closes the activity and reports the result to LoginManager. The progressDialog created in
 * fetchOauth is shared by the later steps, each of which dismisses it. A JavaScript bridge lets
 * the page start GameBoxOauth and drive downloads, and URLs containing "sdk_54kf" open in a
 * separate full-screen page.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.EventReport;
import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;

/**
 * Web 登录页面。
 */
public class LoginWebFragment extends HtmlFragment {

    /**
     * A navigation whose URL starts with any of these four prefixes is treated as the OAuth
     * callback.
     */
    private static final String MAIN_CALLBACK_URL = "https://m.4399api.com/openapi/oauth-callback.html";

    private static final String LCT_CALLBACK_URL = "https://lct-m.4399api.com/openapi/oauth-callback.html";
    private static final String OT_CALLBACK_URL = "https://ot-m.4399api.com/openapi/oauth-callback.html";
    private static final String EXT_CALLBACK_URL = "https://ext-sdk.4399api2.com/openapi/oauth-callback.html";

    private ProgressDialog progressDialog;
    private GameBoxOauth oauthHelper;
    private String oauthAction;

    private void loadPage() {
        // Load errors go to the base handler and then to an event report. The first interceptor
        // handles callback URLs, and the second opens "sdk_54kf" URLs in a new OperateActivity.
        webView.loadUrl(url, new UrlErrorHandler() {
            @Override
            public void onUrlError(String url, String error) {
                LoginWebFragment.super.onUrlError(url, error);
                new EventReport()
                        .event("login.web.load_url")
                        .url(url)
                        .userAgent(webView.getUserAgent())
                        .message(error)
                        .report();
            }
        }, new UrlInterceptor() {
            @Override
            public boolean intercept(WebView view, String url) {
                // 截取授权回调链接
                fetchOauth(url);
                return true;
            }

            @Override
            public boolean test(String url) {
                return url.startsWith(MAIN_CALLBACK_URL)
                        || url.startsWith(LCT_CALLBACK_URL)
                        || url.startsWith(OT_CALLBACK_URL)
                        || url.startsWith(EXT_CALLBACK_URL);
            }
        }, new UrlInterceptor() {
            @Override
            public boolean intercept(WebView view, String url) {
                HtmlFullScreenFragment54.newCreator().url(url).start(getActivity(), OperateActivity.class);
                return false;
            }

            @Override
            public boolean test(String url) {
                return url.contains("sdk_54kf");
            }
        });
    }

    @Override
    protected boolean isStateValid() {
        // Reads the OAuth action and creates the helper before base validation. Arguments must be
        // set, since getArguments() is dereferenced directly.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new GameBoxOauth();
        return super.isStateValid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Carries results from the activity that doOauthLogin started back to the helper.
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // When the web view cannot go back, the page closes and LoginManager gets a cancelled
        // result with code 18. Either way the back press is consumed.
        if (!webView.allowGoBack(url)) {
            finishActivity2();
            // 通知登录流程已取消。
            LoginManager.getInstance().onLoginResult(new AlResult<OauthModel>(18,
                    false, Res.string("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge and downloader are attached before loadPage, so the first page can use them.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        loadPage();
        NotchAdapter.supportActivity(getActivity());
    }

    private void fetchOauth(final String url) {
        // The dialog stays up through the verify loop and is dismissed by finishLogin,
        // reportCallbackFailure or the cancel branch.
        progressDialog = new ProgressDialog(getActivity(), Res.string("m4399_ope_loading"));
        progressDialog.show();

        Request.get().api(url).execute(OauthModel.class, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                if (!result.success()) {
                    reportCallbackFailure(url, result);
                    return;
                }

                handleOauthResult(url, result);
            }
        });
    }

    private void fetchWithCaptcha(final String url, RetValue retValue) {
        // Repeats the callback request with the verify result as a JSON captcha parameter. The
        // reply goes through handleOauthResult again, so verification can repeat.
        Request.get().api(url).params("captcha", retValue.jsonfy())
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            reportCallbackFailure(url, result);
                            return;
                        }

                        handleOauthResult(url, result);
                    }
                });
    }

    private void handleOauthResult(final String url, AlResult<OauthModel> result) {
        OauthModel model = result.data();
        // Any reply that needs no verification, including sync codes and 607 or 608, ends the
        // login here, and quick login is then disabled.
        if (!model.needVerify()) {
            finishLogin(result);
            LoginManager.getInstance().disableQuickLogin();
            return;
        }

        if (!AlChecker.isActivityValid(getActivity())) {
            // With no usable activity the dialog cannot be shown, so the login ends with the
            // current result.
            finishLogin(new AlResult<OauthModel>(result));
            return;
        }

        new VerifyDialogLauncher()
                .showVerifyDialog(getActivity(), model.verifyModel, "", new AlListener<RetValue>() {
                    @Override
                    public void onFinished(AlResult<RetValue> ret) {
                        if (ret.success()) {
                            // 验证成功，将验证码结果拼装，再请求 oauth 接口，如果再次需要验证则循环以上流程.
                            fetchWithCaptcha(url, ret.data());
                            return;
                        }

                        // Cancellation is recognised only by comparing the message with the
                        // cancelled resource string. The page then reloads and login stays open;
                        // any other failure ends the login.
                        if (Res.getString(Res.string("m4399_ope_verify_cancelled")).equals(ret.message())) {
                            // 用户取消验证，返回网页。
                            loadPage();
                            progressDialog.dismiss();
                        } else {
                            // 验证失败，页面销毁，回调用户.
                            finishLogin(new AlResult<OauthModel>(ret));
                        }
                    }
                });
    }

    private void finishLogin(AlResult<OauthModel> loginResult) {
        progressDialog.dismiss();
        UserModel userModel;
        // The account type is saved only when the result carries both data and a user model.
        if (null != loginResult.data() && null != (userModel = loginResult.data().userModel)) {
            SdkPreference.set("key_login_type", userModel.accountType);
        }
        // The activity is finished before listeners are told the result.
        finishActivity2();

        LoginManager.getInstance().onLoginResult(loginResult);
    }

    private void reportCallbackFailure(String url, AlResult<OauthModel> result) {
        progressDialog.dismiss();
        new EventReport()
                .event("login.web.calllback")
                .url(url)
                .code(result.code())
                .message(result.message())
                .report();

        // The failed result is passed on unchanged, so LoginManager sees the request's own code
        // and message.
        LoginManager.getInstance().onLoginResult(result);
        finishActivity2();
    }

    public class WechatSupport {
        // 登录游戏宝盒
        @JavascriptInterface
        public void doOauthLogin() {
            // The outcome arrives later through onActivityResult.
            oauthHelper.startGameBox(LoginWebFragment.this, oauthAction);
        }

        // getUrlStatus 是自定义的方法, 供H5调用
        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Looks up the download status for this URL under the fixed package name, for the page
            // to read.
            UrlProjection projection = WebkitDownloader.getProjection(url, "com.m4399.gamecenter");
            return projection.status();
        }

        @Deprecated
        // 宝盒安装检查
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return AlChecker.isGameBoxInstalled();
        }

        @Deprecated
        // 是否安装了微信
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return AlChecker.isWechatInstalled();
        }

        // 下载宝盒最新版本
        @Deprecated
        @JavascriptInterface
        public void startDownloadGameBox() {
            if (AlChecker.isActivityValid(getActivity())) {
                // JavaScript bridge calls arrive off the UI thread, so the download is posted to
                // it, and only while the activity is valid.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new WebkitDownloader().startDownload(ProviderHub.getInstance()
                                .getConfigData().gameBox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }
    }

    private static class GameBoxDownloader extends WebkitDownloader {
        @Override
        protected void handleProjection(UrlProjection projection) {
            // Status is looked up again by URL under the fixed package name, not taken from the
            // projection passed in.
            UrlProjection proj = WebkitDownloader.getProjection(projection.url(), "com.m4399.gamecenter");
            switch (proj.status()) {
                case STATUS_INSTALLED:
                    AccountFacade.LOGGER.v("game box already download and use it");
                    break;

                case STATUS_RUNNING:
                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                    break;

                case STATUS_SUCCESSFUL:
                    // 已下载完成，引导用户安装。
                    File target = new File(proj.filepath());
                    // A finished download whose file is still present is installed, with a toast
                    // for success or for opening the file. A missing file is downloaded again.
                    if (target.exists()) {
                        if (App.install(proj.filepath())) {
                            ActivityExt.toast(Res.string("m4399_download_toast_success"));
                        } else {
                            ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                        }
                    } else {
                        ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                        projection.download();
                    }
                    break;
                default:
                    // Any other status starts the download and tells the user it is pending.
                    projection.download();
                    ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                    break;
            }
        }

        @Override
        public void startDownload(String url) {
            // The one-argument form always tags downloads with the fixed package name.
            super.startDownload(url, "com.m4399.gamecenter");
        }
    }
}
