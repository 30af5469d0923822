/*
 * Fetches the game protocol text from the server and shows it in a dialog, passing the user's
 * choice to a shared result listener. Accepting reports code 0 and posts the agreed version. That
 * version is stored locally and sent with the next protocol request. Rejecting opens a second
 * confirmation that either reopens the protocol or quits the app. Static state links the steps:
 * resultListener is set by requestProtocol before any button can fire. retryPending and retryCount
 * are driven by agreeProtocol's network failures and bound how often retryAgree resends.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

public class GameProtocolDialog {
    private static final String PROTOCOL_URL = "https://api.example/openapiv2/gameProtocol-index.html";
    private static final String AGREE_URL =
            "https://api.example/openapiv2/gameProtocol-agree.html";
    /**
     * Preference key for the last protocol version sent as agreed; it defaults to 0 when absent.
     */
    private static final String VERSION_KEY = "key_game_protocol_version";

    /**
     * Package-visible so RetryCallback can pass the same listener back into requestProtocol.
     */
    static OpeResultListener resultListener;
    private static boolean retryPending = false;
    private static int retryCount = 0;

    public static void retryAgree() {
        // Fires only after an agree request failed with a network error. retryCount is raised
        // after each resend, and agreeProtocol's callback keeps calling back here while retryCount
        // > 0. The first outside call therefore starts a chain of at most three resends: count
        // goes 0 to 1, 2, 3, then the guard stops it.
        if (retryPending && retryCount < 3) {
            // Resends the stored version, which agreeProtocol already wrote before its request
            // finished.
            agreeProtocol(SdkPreference.get(VERSION_KEY, 0));
            retryCount++;
        }
    }

    static void requestProtocol(final Activity activity, final OperateConfig config,
                                final OpeResultListener listener, final DialogInterface dialog) {
        if (config != null) {
            // Context setup runs only when a config is given; the retry path passes along the
            // config from the first call.
            SdkInitializer.setupContext(activity, config);
        }
        resultListener = listener;
        final HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("version", String.valueOf(SdkPreference.get(VERSION_KEY, 0)));
        Request.post().api(PROTOCOL_URL).body(params).execute(PopupConfig2.class,
                new AlListener<PopupConfig2>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig2> ret) {
                        if (ret.success()) {
                            new ProtocolDialog(activity, ret).show();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if (ret.code() == 160001 || !ret.isNetworkError()) {
                            resultListener.onResult(ret.code(), ret.message());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if (ret.isNetworkError() && dialog == null) {
                            showRetryDialog(activity, config);
                        }
                    }
                });
    }

    private static class ProtocolDialog extends ActionDialog {
        private final String content;

        @Override
        protected void bindExtras() {
            AlignTextView alignTV = (AlignTextView) findViewById(Res.id("m4399_ope_protocol_id_atv_content"));
            // Renders the server-supplied content and sends any link the user taps to UrlRouter.
            alignTV.setData(content, Res.color("m4399_ope_color_666666"), 2.0F, 14);
            alignTV.setOnALabelClick(new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> ret) {
                    UrlRouter.handleUrl(getOwnerActivity(), this, ret.data());
                }
            });
        }

        private ProtocolDialog(final Activity activity, final AlResult<PopupConfig2> result) {
            super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_game_procotol_dialog"))
                    .title(result.data().title)
                    .positiveButton(result.data().cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            resultListener.onResult(0, result.data().cancelButton);
                            agreeProtocol(result.data().version);
                            dialog.dismiss();
                        }
                    }).negativeButton(result.data().confirmButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // 二次弹窗
                            dialog.dismiss();
                            showConfirmDialog(activity, result);
                        }
                    }));
            content = result.data().content;
            setOwnerActivity(activity);
        }
    }

    public static void show(Activity activity, OperateConfig config, OpeResultListener listener) {
        requestProtocol(activity, config, listener, null);
    }

    // 重试对话框
    private static void showRetryDialog(final Activity activity, final OperateConfig config) {
        // Retry goes through RetryClickListener, which hands this dialog on so a later successful
        // request can dismiss it.
        new NetworkErrorDialog(activity, new AbsDialog.Builder()
                .positiveButton(Res.string("m4399_ope_retry"), new RetryClickListener(activity, config))
                .negativeButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        App.forceQuit(activity);
                    }
                })).show();
    }

    // 二次弹窗
    private static void showConfirmDialog(final Activity activity,
                                          final AlResult<PopupConfig2> result) {
        // Reuses the protocol result already fetched. Going back reopens a new ProtocolDialog
        // without another request, and confirming the rejection force-quits.
        new ConfirmDialog(activity, new AbsDialog.Builder().title(result.data().rejectContent)
                .positiveButton(result.data().rejectCancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, result).show();
                    }
                }).negativeButton(result.data().rejectConfirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        App.forceQuit(activity);
                    }
                })).show();
    }

    // 用户同意协议接口
    private static void agreeProtocol(final int version) {
        final HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("version", String.valueOf(version));
        // Sends the current user's uid together with the version.
        params.put("uid", ProviderHub.getInstance().getUserModel().uid);
        Request.post().api(AGREE_URL).body(params).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> ret) {
                // Success clears the retry flag and a network error sets it. Other failures leave
                // the flag as it was.
                if (ret.success()) {
                    // 请求成功，不重试
                    retryPending = false;
                } else if (ret.isNetworkError()) {
                    // 网络错误，打开重试按钮
                    retryPending = true;
                    if (retryCount > 0) {
                        retryAgree();
                    }
                }
            }
        });
        // The version is stored as soon as the request is sent, without waiting for the response,
        // so retryAgree resends this same value.
        SdkPreference.set(VERSION_KEY, version);
    }
}
