/*
 * Shows a cancelable dialog offering to download a package through a UrlProjection, or to upgrade
 * it when upgrade is set. Title, button names and tip text come from the launcher config returned
 * by GameBoxDownloader.getConfig(). Each button dismisses the dialog, reports a trace event whose
 * action code depends on the button and on upgrade, and posts coupon event 3; binding the extras
 * posts coupon event 4. Labels tapped in the tip or card text come back through onFinished and are
 * routed as URLs with the owner activity, which is why both constructors set it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.xbus.XBus;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends ActionDialog implements AlListener<String> {
    /**
     * Tip text; when empty, bindExtras falls back to the download dialog tips, even for an upgrade
     * dialog.
     */
    private final String text;

    DownloadDialog(
            final Activity activity, final UrlProjection projection, final boolean upgrade,
            final String trace
    ) {
        // getConfig is static, so it can be called inside the arguments to super. upgrade picks
        // upgradeDialog, otherwise downloadDialog, for the title, both button names and the tips.
        super(activity, new Builder()
                .layout(Res.layout("m4399_ope_box_download_dialog_layout"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(true)
                .title((upgrade ? getConfig().upgradeDialog : getConfig().downloadDialog).title)
                .negativeButton(
                        (upgrade ? getConfig().upgradeDialog : getConfig().downloadDialog).secondButtonName,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                reportExternalTrace(197, trace);

                                // Post coupon event 3.
                                XBus.singleton().post(CouponEvent.obtain(3));
                            }
                        }
                )
                .positiveButton(
                        (upgrade ? getConfig().upgradeDialog : getConfig().downloadDialog).firstButtonName,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // With no projection the positive button still dismisses the
                                // dialog and reports the trace, but nothing is downloaded and no
                                // toast is shown.
                                if (projection != null) {
                                    projection.download();
                                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                                }
                                // An upgrade reports 198 and a plain download reports 196, while
                                // the negative button reports 197 in both cases.
                                reportExternalTrace(
                                        upgrade ? 198 : 196, trace
                                );

                                // Post coupon event 3.
                                XBus.singleton().post(CouponEvent.obtain(3));
                            }
                        }
                ));
        this.text = (upgrade ? getConfig().upgradeDialog : getConfig().downloadDialog).tips;

        setOwnerActivity(activity);
    }

    /**
     * Wraps pack under the key intent_external_trace. If building the JSON throws, the stack trace
     * is printed and nothing is reported.
     */
    public static void reportExternalTrace(int action, String pack) {
        try {
            JSONObject json = new JSONObject().put("intent_external_trace", pack);
            ClickEventReporter.reportEventWithExtend(action, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static LauncherConfig getConfig() {
        return GameBoxDownloader.getConfig();
    }

    @Override
    protected void bindExtras() {
        AlignTextView content = findViewById(Res.id("m4399_ope_box_download_dialog_content"));
        content.setData(TextUtils.isEmpty(text) ? getConfig().downloadDialog.tips : text,
                Res.color("m4399_ope_color_de000000"),
                2f, 14
        );
        content.setOnALabelClick(this);

        // The card block is shown only when AlText.nonEmpty accepts both the logo and the card
        // text.
        if (AlText.nonEmpty(getConfig().logo, getConfig().card)) {
            setVisibleOrInvisible(Res.id("m4399_ope_box_download_dialog_card_ll"), true);
            NetworkImageView iv = findViewById(Res.id("m4399_ope_box_download_dialog_NetIv"));
            iv.setImageUrl(getConfig().logo);

            AlignTextView cardContent =
                    findViewById(Res.id("m4399_ope_box_download_dialog_card_content"));
            cardContent.setData(getConfig().card, Res.color("m4399_ope_color_bind_skip"),
                    2f, 11
            );
            cardContent.setOnALabelClick(this);
        }

        // Post coupon event 4.
        XBus.singleton().post(CouponEvent.obtain(4));
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() is passed on as is, and this dialog is handed to UrlRouter together with
        // the owner activity.
        UrlRouter.handleUrl(getOwnerActivity(), DownloadDialog.this, result.data());
    }

    /**
     * Lets the caller's builder supply the title and buttons; layout, width and cancelable are
     * then set here on that same builder, replacing any values it already held.
     */
    public DownloadDialog(Activity activity, AbsDialog.Builder builder, String text) {
        super(activity, builder
                .layout(Res.layout("m4399_ope_box_download_dialog_layout"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(true));
        this.text = text;

        setOwnerActivity(activity);
    }
}
