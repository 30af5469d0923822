/*
 * Decides whether the user must see a new protocol notice, shows it, stores the choice and reports
 * consent to the server. checkProtocol compares the protocol last stored under AUTH_PROTOCOL_KEY
 * with the one in the current config and requests a notice only when they differ; a returned
 * notice is shown in ProtocolDialog, whose actions write SdkPreference and call back the listener.
 * agreeProtocol posts the consent, and on a network error it sets the static needRetry and
 * retryCount fields that retryAgreeProtocol uses to resend. These fields are class-wide, so every
 * report draws on one shared retry count.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manage the protocol strategy.
 */
@SuppressWarnings("unused")
public class ProtocolManager {
    /**
     * Set to true while the protocol still waits for the user's consent, false once agreed.
     */
    public static final String NEED_AGREE_KEY = "key_need_agree";
    /**
     * The protocol last handled by the user.
     */
    static final String AUTH_PROTOCOL_KEY = "key_auth_agreement_protocol";

    /**
     * This api is for the user's new protocol.
     */
    private static final String NOTICE_URL = "https://m.api.example/openapiv2/protocol-notice.html";
    /**
     * Endpoint that receives the consent report; agreeProtocol posts the protocol and the user's
     * uid to it.
     */
    private static final String AGREE_URL = "https://m.api.example/openapiv2/protocol-agree.html";

    /**
     * Set true only by a network error in agreeProtocol and false by a successful report;
     * retryAgreeProtocol does nothing while it is false.
     */
    private static boolean needRetry = false;
    /**
     * Number of resends made so far; retryAgreeProtocol makes no more once it reaches 3.
     */
    private static int retryCount = 0;

    /*
     * 需要重新请求协议接口的标示
     */
    static void retryAgreeProtocol() {
        // Example: the first report fails on the network, so needRetry is true but retryCount is 0
        // and no resend starts by itself; a call here sends the stored protocol and makes the
        // count 1, each further network failure calls back here for counts 2 and 3, and after that
        // no resend is made.
        if (needRetry) {
            if (retryCount < 3) {
                // Resends the protocol stored under AUTH_PROTOCOL_KEY, or an empty string if none
                // is stored, rather than the one from the current config.
                agreeProtocol(SdkPreference.get(AUTH_PROTOCOL_KEY, ""));
                retryCount++;
            }
        }
    }

    static void checkProtocol(final Activity activity, final AlListener<Void> listener) {
        // Empty when no protocol has been stored yet, which forces the notice request below.
        final String protocol = SdkPreference.get(AUTH_PROTOCOL_KEY, "");

        AccountInfo account = ProviderHub.getInstance().getConfigData();

        // Missing config or protocol info fails with code 1 and the same disagreement text that
        // the cancel button uses.
        if (account == null) {
            listener.onFinished(new AlResult<Void>(1, false,
                    Res.string("m4399_ope_account_login_disagreement")));
            return;
        }
        final AccountInfo.ProtocolInfo info = account.protocolInfo;
        if (info == null) {
            listener.onFinished(new AlResult<Void>(1, false,
                    Res.string("m4399_ope_account_login_disagreement")));
            return;
        }
        final String curProtocol = info.protocol;

        // A stored protocol equal to the current one means the user already handled this version,
        // by ok or by cancel, so the listener gets OK without any request.
        if (!TextUtils.isEmpty(protocol) && protocol.equals(curProtocol)) {
            listener.onFinished(AlResult.OK);
            return;
        }

        Map<String, String> map = ProviderHub.getInstance().getParams();
        // The request carries type 1 and the stored protocol, which may be empty, alongside the
        // common params.
        map.put("type", "1");
        map.put("protocol", protocol);
        Request.post()
                .api(NOTICE_URL)
                .body(map)
                .execute(ProtocolModel.class, new AlListener<ProtocolModel>() {
                    @Override
                    public void onFinished(AlResult<ProtocolModel> r) {
                        // ProtocolModel.isSuccess accepts only code 200 with a non-empty result,
                        // so a 200 that fails it means no notice and passes as OK, while any other
                        // code ends as BAD.
                        if (r.success()) {
                            new ProtocolDialog(activity, r.data(), listener).show();
                        } else {
                            // No protocol to show, just finish it. Or any other error.
                            listener.onFinished(r.code() == 200 ? AlResult.OK :
                                                AlResult.BAD);
                        }
                    }
                });
    }

    static void agreeProtocol(String protocol) {
        Map<String, String> map = ProviderHub.getInstance().getParams();
        map.put("protocol", protocol);
        // The uid is read when the report is built, so it belongs to whichever user is current at
        // that moment.
        map.put("uid", ProviderHub.getInstance().getUserModel().uid);
        Request.post()
                .api(AGREE_URL)
                .body(map)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> r) {
                        if (r.success()) {
                            needRetry = false;
                        } else {
                            // Only network errors mark a retry; other failures leave needRetry as
                            // it was.
                            if (r.isNetworkError()) {
                                // Retry network error.
                                needRetry = true;
                                // A first failure with the count at 0 waits for an outside call to
                                // retryAgreeProtocol; once a resend has happened, each further
                                // network failure chains the next one here.
                                if (retryCount > 0) {
                                    retryAgreeProtocol();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Display the user's protocol information.
     */
    private static class ProtocolDialog extends ActionDialog implements AlListener<String> {
        /**
         * Parsed notice kept for bindExtras.
         */
        private final ProtocolModel info;

        private ProtocolDialog(final Activity activity, final ProtocolModel protocolInfo,
                               final AlListener<Void> listener) {
            // The first parsed button becomes the negative one and the second the positive one; an
            // empty text is passed as null, and each click hands that button's action string to
            // handleAction.
            super(
                    activity,
                    new AbsDialog.Builder()
                            .layout(Res.layout("m4399_ope_account_agreement_dialog"))
                            .width(Res.dimen("m4399_dialog_width_medium"))
                            .negativeButton(
                                    TextUtils.isEmpty(protocolInfo.firstButtonText) ? null :
                                    Html.fromHtml(protocolInfo.firstButtonText),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleAction(protocolInfo.firstButtonFunc, dialog,
                                                    listener);
                                        }
                                    })
                            .positiveButton(
                                    TextUtils.isEmpty(protocolInfo.secondButtonText) ? null :
                                    Html.fromHtml(protocolInfo.secondButtonText),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleAction(protocolInfo.secondButtonFunc, dialog,
                                                    listener);
                                        }
                                    }));
            // Needed so onFinished can give UrlRouter the activity through getOwnerActivity.
            setOwnerActivity(activity);
            info = protocolInfo;

            // Marks that the protocol still waits for the user's consent.
            SdkPreference.set(NEED_AGREE_KEY, true);
        }

        private static void handleAction(String action, DialogInterface dialog,
                                         AlListener<Void> listener) {
            // Action names come from the server's button func values; anything other than cancel,
            // kill_process or ok does nothing and keeps the dialog up.
            switch (action) {
                case "cancel":
                    dialog.dismiss();
                    // Update the local protocol info, or popup the dialog next time.
                    SdkPreference.set(AUTH_PROTOCOL_KEY,
                            ProviderHub.getInstance().getConfigData().protocolInfo.protocol);
                    // Code 1 marks a refusal, and NEED_AGREE_KEY is left true because only ok
                    // clears it.
                    listener.onFinished(new AlResult<Void>(
                            1, false,
                            Res.string("m4399_ope_account_login_disagreement")));
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 asks the caller to quit the game; nothing is stored, so the notice is
                    // requested again at the next check.
                    listener.onFinished(new AlResult<Void>(
                            5,
                            false, Res.string("m4399_ope_quit_game")));
                    break;
                case "ok":
                    // Agreeing needs the network.
                    if (!AlChecker.isNetworkValid()) {
                        ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                        // Leaves the dialog open so the user can try again once the network is
                        // back.
                        return;
                    }

                    dialog.dismiss();
                    // Update the local protocol info.
                    SdkPreference.set(AUTH_PROTOCOL_KEY,
                            ProviderHub.getInstance().getConfigData().protocolInfo.protocol);
                    SdkPreference.set(NEED_AGREE_KEY, false);

                    // Setup starts only after consent is stored and NEED_AGREE_KEY is cleared;
                    // then the report is sent and the listener gets OK.
                    ProviderHub.getInstance().initOperate();

                    // Report the agreement to the server.
                    agreeProtocol(ProviderHub.getInstance().getConfigData().protocolInfo.protocol);
                    listener.onFinished(AlResult.OK);
                    break;
                default:
                    break;
            }
        }

        /**
         * Caps the read area at 70 dp converted to pixels, for example 140 px at density 2.0, and
         * makes all three texts report link taps to onFinished.
         */
        @Override
        protected void bindExtras() {
            ((MaxHeightScrollView) findViewById(Res.id("m4399_ope_id_msv_read")))
                    .setMaxHeightIntValue(
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                                    Res.resource().getDisplayMetrics()));
            AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_content"));
            AlignTextView read = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_read"));

            title.setData(info.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            content.setData(info.content, Res.color("m4399_ope_color_333333"), 4.0f, 14);
            read.setData(info.read, Res.color("m4399_ope_color_666666"), 4.0f, 10);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        @Override
        public void onFinished(AlResult<String> result) {
            UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
        }

        /**
         * On each focus change the placeholder is hidden and shown again after 500 ms.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // Hide the placeholder briefly, then show it again.
            final View top = findViewById(Res.id("m4399_ope_id_agreement_placeholder"));
            top.setVisibility(View.GONE);
            top.postDelayed(new Runnable() {
                @Override
                public void run() {
                    top.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Parsed protocol notice: the title, two texts and up to two buttons, each with a label and
     * the action name that ProtocolDialog handles.
     */
    private static class ProtocolModel implements ResponseModel {
        private String title;
        private String content;
        private String read;
        /**
         * Labels default to empty strings, which the dialog turns into null, while actions default
         * to null.
         */
        private String firstButtonText = "";
        private String firstButtonFunc;
        private String secondButtonText = "";
        private String secondButtonFunc;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            content = json.optString("content");
            read = json.optString("read");

            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                // With two or more entries the first two fill the first and second buttons, and
                // any further entries are ignored.
                if (buttons.length() > 1) {
                    JSONObject obj1 = buttons.optJSONObject(0);
                    JSONObject obj2 = buttons.optJSONObject(1);

                    firstButtonText = obj1.optString("name");
                    firstButtonFunc = obj1.optString("func");
                    secondButtonText = obj2.optString("name");
                    secondButtonFunc = obj2.optString("func");
                } else if (buttons.length() > 0) {
                    // A single entry fills the second, positive button, so the first keeps its
                    // empty label; for example, one ok entry becomes the positive button and the
                    // negative button gets null text.
                    JSONObject obj = buttons.optJSONObject(0);

                    secondButtonText = obj.optString("name");
                    secondButtonFunc = obj.optString("func");
                }
            }
        }
    }
}
