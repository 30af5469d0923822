/*
 * Shows an agreement sent by the server in a dialog and turns the user's button choice into a
 * result for the caller's listener. The constructor wires each button to the action string from
 * the model, and handleAction carries out that action: it records the protocol seen in
 * SdkPreference, may restart operate setup and report consent, then calls the listener with code
 * 1, code 5 or OK. bindExtras fills three text views from the model and routes their link taps
 * back through onFinished to UrlRouter. Building the dialog sets NEED_AGREE_KEY, and only the ok
 * action clears it.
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
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Display the user agreement dialog.
 */
class AgreementDialog extends ActionDialog implements AlListener<String> {
    /**
     * Model read later by bindExtras; the builder below only receives the button texts and actions
     * from it.
     */
    private final AgreementModel agreement;

    AgreementDialog(final Activity activity, final AgreementModel model,
                    final AlListener<Void> listener) {
        // An empty button text is passed as null rather than as an empty Html span, and each click
        // hands the model's own action string for that button, not a fixed one, to handleAction.
        super(
                activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_account_agreement_dialog"))
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .negativeButton(TextUtils.isEmpty(model.cancelText) ? null :
                                        Html.fromHtml(model.cancelText),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAction(dialog, model.cancelFunc, listener);
                                    }
                                })
                        .positiveButton(TextUtils.isEmpty(model.okText) ? null :
                                        Html.fromHtml(model.okText),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleAction(dialog, model.okFunc, listener);
                                    }
                                }));
        // Keeps the activity so onFinished can hand it to UrlRouter through getOwnerActivity.
        setOwnerActivity(activity);
        agreement = model;

        // Marks that the agreement still waits for the user's consent.
        SdkPreference.set(ProtocolManager.NEED_AGREE_KEY, true);
    }

    private static void handleAction(DialogInterface dialog, String action,
                                     AlListener<Void> listener) {
        AccountInfo user = ProviderHub.getInstance().getConfigData();
        // Switches on the action name from the model; an unknown name falls to default and does
        // nothing, so the dialog stays open.
        switch (action) {
            case "cancel":
                dialog.dismiss();
                listener.onFinished(new AlResult<Void>(1, false,
                        Res.string("m4399_ope_account_login_disagreement")));

                // Storing the current protocol on cancel makes ProtocolManager.checkProtocol treat
                // this version as already handled, so it is not asked again, while NEED_AGREE_KEY
                // stays true.
                if (null != user && user.protocolInfo != null) {
                    SdkPreference.set(ProtocolManager.AUTH_PROTOCOL_KEY, user.protocolInfo.protocol);
                }
                break;
            // Code 5 is what the agree listeners read as a request to force-quit the game.
            case "kill_process":
                dialog.dismiss();
                listener.onFinished(new AlResult<Void>(5, false,
                        Res.string("m4399_ope_quit_game")));
                break;
            case "ok":
                // Agreeing needs the network.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                    // Returns without dismissing so the user can press ok again once the network
                    // is back.
                    return;
                }
                dialog.dismiss();

                // Without config or protocol info nothing is stored or reported, yet the listener
                // below still gets OK.
                if (null != user && user.protocolInfo != null) {
                    SdkPreference.set(ProtocolManager.AUTH_PROTOCOL_KEY,
                            user.protocolInfo.protocol);
                    SdkPreference.set(ProtocolManager.NEED_AGREE_KEY, false);

                    ProviderHub.getInstance().initOperate();

                    // Report the agreement to the server.
                    ProtocolManager.agreeProtocol(user.protocolInfo.protocol);
                }
                listener.onFinished(AlResult.OK);
                break;
            default:
                break;
        }
    }

    /**
     * Caps the read area at 70 dp converted to pixels; applyDimension multiplies by the display
     * density, so at density 2.0 this is 140 px, and the int cast drops any fraction.
     */
    @Override
    protected void bindExtras() {
        ((MaxHeightScrollView) findViewById(Res.id("m4399_ope_id_msv_read")))
                .setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        70, Res.resource().getDisplayMetrics()));
        AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView content = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_content"));
        AlignTextView read = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_read"));

        title.setData(agreement.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        content.setData(agreement.content, Res.color("m4399_ope_color_333333"), 4.0f, 14);
        read.setData(agreement.read, Res.color("m4399_ope_color_666666"), 4.0f, 10);

        // Registers this dialog as the label-click listener, so link taps in any of the three
        // texts arrive at onFinished.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        read.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The string carried by a label click is passed to UrlRouter together with this dialog.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hide the placeholder briefly, then show it again.
        final View top = findViewById(Res.id("m4399_ope_id_agreement_placeholder"));
        // Runs on every focus change, gained or lost: the placeholder is hidden at once and shown
        // again 500 ms later.
        top.setVisibility(View.GONE);
        top.postDelayed(new Runnable() {
            @Override
            public void run() {
                top.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
