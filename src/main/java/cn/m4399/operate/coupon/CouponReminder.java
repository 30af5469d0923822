/*
 * Shows the login-time coupon-expiry reminder, then moves on to the startup splash.
 * showLoginReminder checks the coupon manager's gate and its gameBoxPopup config. It then reads a
 * per-user preference in the form seconds_days, which ExpiringDialog.dismiss writes, and either
 * skips straight to the splash or shows the dialog. The dialog's dismiss listener shows the splash
 * and calls release on the manager. ExpiringInfo parses the popup's config fields, ExpiringDialog
 * binds them into the layout and ExpiringItem styles each coupon row. The opt-out check box is
 * read only inside dismiss, so the choice is saved whichever button closes the dialog.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.StartupAd;
import cn.m4399.operate.coupon.CouponResponse.CouponPopupInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;

/**
 * 券提醒
 */
class CouponReminder {

    /**
     * Returns without showing anything when canShow is false. The suppressed path below shows the
     * splash but does not call release, while the other two exits do both.
     */
    static void showLoginReminder() {
        if (!CouponManager.getInstance().canShow()) {
            return;
        }

        if (CouponManager.getInstance().getConfig().gameBoxPopup != null) {
            String lastShow = SdkPreference.get(loginReminderKey(), "");
            if (!TextUtils.isEmpty(lastShow)) {
                String last[] = lastShow.split("_");
                // The stored value is seconds_days, and 24L makes the product a long so large day
                // counts do not overflow int. Example: stored 1000_3 with the clock at 200000 s
                // gives 199000 elapsed, below 3*86400 = 259200, so the dialog is skipped. A value
                // with no underscore also counts as inside the window. A day count of 0 suppresses
                // nothing unless the clock has moved back.
                if (last.length <= 1 || (System.currentTimeMillis() / 1000 - Long.parseLong(last[0])) < Integer.parseInt(last[1]) * 24L * 60 * 60) {
                    // 免提醒时间内
                    StartupAd.showSplash(ProviderHub.getInstance().getActivity());
                    return;
                }
            }
            // With no stored value, or once the window has passed, the dialog is shown. The splash
            // and release move into its dismiss listener, so they run only after it closes.
            ExpiringDialog dialog = new ExpiringDialog(ProviderHub.getInstance().getActivity(), CouponManager.getInstance().getConfig().gameBoxPopup);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    StartupAd.showSplash(ProviderHub.getInstance().getActivity());
                    CouponManager.getInstance().release();
                }
            });
            dialog.show();
        } else {
            StartupAd.showSplash(ProviderHub.getInstance().getActivity());
            CouponManager.getInstance().release();
        }
    }

    /**
     * The key holds the uid, so each user's opt-out window is kept separately. showLoginReminder
     * reads it and ExpiringDialog.dismiss writes it.
     */
    static String loginReminderKey() {
        return "key_coupon_login_reminder_" + ProviderHub.getInstance().getUserModel().uid;
    }

    /**
     * Adds the two title halves, the opt-out label and the opt-out window in days to the common
     * popup info.
     */
    static class ExpiringInfo extends CouponPopupInfo {
        String title1;
        String title2;
        String notRemindingText;
        int notRemindingDays;

        @Override
        public void fromJson(JSONObject rsp) {
            super.fromJson(rsp);
            // config is read only after super.fromJson has run. When it is null, all four fields
            // keep their defaults: null strings and 0 days. Missing keys give empty strings and 0
            // through optString and optInt.
            if (config != null) {
                title1 = config.optString("title_1");
                title2 = config.optString("title_2");
                notRemindingText = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
        }
    }

    private static class ExpiringDialog extends CouponDialog {
        private final ExpiringInfo info;

        private ExpiringDialog(Activity activity, ExpiringInfo info) {
            super(activity, new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).layout(Res.layout("m4399_ope_coupon_expiring_dialog")), info);
            this.info = info;
        }

        @Override
        public void dismiss() {
            // The check box is only the selected state of this image, toggled in bindContent.
            // Reading it here saves the choice on every dismiss call, whether the close button or
            // the get button triggered it.
            ImageView selectTip = findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
            if (selectTip.isSelected()) {
                ClickEventReporter.reportEvent(209);
                // Writes the seconds_days form that showLoginReminder parses, e.g. 5000_7 for a
                // 7-day opt-out chosen at 5000 s.
                String lastShow = System.currentTimeMillis() / 1000 + "_" + info.notRemindingDays;
                SdkPreference.set(loginReminderKey(), lastShow);
                // Also appends popup type 4 to the not_reminding entry of the stored connects
                // JSON. An absent value becomes the number 4, and an existing "2" becomes "2,4". A
                // parse or put failure is printed, and that preference is left as it was.
                if (!TextUtils.isEmpty(SdkPreference.get(CouponResponse.connectsKey(), ""))) {
                    try {
                        JSONObject object = new JSONObject(SdkPreference.get(CouponResponse.connectsKey(), null));
                        String value = object.optString("not_reminding");
                        object.put("not_reminding", TextUtils.isEmpty(value) ? 4 : value + ",4");
                        SdkPreference.set(CouponResponse.connectsKey(), String.valueOf(object));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs last, so both preferences are already written when the dialog closes.
            super.dismiss();
        }

        @Override
        protected void bindContent() {
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before handling the action, so the opt-out choice is saved first.
                    // An empty coupon list passes null instead of a coupon.
                    dismiss();
                    reportEvent(178, info.buttonFunc, "");
                    handleAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });

            setOnClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ClickEventReporter.reportEvent(179);
                }
            });

            // A tap anywhere in the container flips the image's selected state, which is the only
            // thing dismiss checks.
            setOnClick(Res.id("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView selectTip = findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
                    selectTip.setSelected(!selectTip.isSelected());
                }
            });

            applyWidth();
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), info.title1);
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), info.title2);
            applyGradient(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Res.color("m4399_ope_coupon_title_expire_start"),
                    Res.color("m4399_ope_coupon_title_expire_end"));
            setText2(Res.id("m4399_ope_id_coupon_no_reminding"), info.notRemindingText);
            GridView view = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            AlAdapter adapter = new AlAdapter<>(view, info.coupons, ExpiringItem.class, Res.layout("m4399_ope_coupon_new_item"));
            // With 2 or more coupons the opt-out row gets a 28 dp top margin, and with more than 2
            // the list frame is also capped at a max height. Example: 3 coupons get both, 2 get
            // only the margin, 1 gets neither.
            if (info.coupons.size() >= 2) {//大于一张券，列表高度撑起来
                if (info.coupons.size() > 2) {
                    CouponExpandedLayout layout = findViewById(Res.id("m4399_ope_coupon_expiring_fl"));
                    layout.setMaxHeight(Res.dimen("m4399_ope_coupon_expiring_max_height"));
                }
                LinearLayout selectContainer = findViewById(Res.id("m4399_ope_id_coupon_select_container"));
                // The cast relies on the container's parent in this layout being a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectContainer.getLayoutParams();
                params.setMargins(0, Res.dip2px(28), 0, 0);
                selectContainer.setLayoutParams(params);
            }
            view.setAdapter(adapter);
            reportEvent(177, info.buttonFunc, "");

            // Records this popup as type 4, the same number that dismiss appends to not_reminding.
            CouponManager.getInstance().setPopupType(4);
        }
    }

    /**
     * Row holder for the expiry dialog. It keeps the base binding, then swaps in expiry
     * backgrounds, hides the second description and shows the expiry time as gradient text.
     */
    private static class ExpiringItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout rightItem;
        private TextView descView2;
        private TextView expireDescView;

        @Override
        protected void initView(View view) {
            super.initView(view);
            quotaBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightItem = view.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            descView2 = view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
            expireDescView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_expire_desc"));
        }

        @Override
        protected void bind(int position, CouponPopupInfo.CouponItem item) {
            super.bind(position, item);
            quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_left")));
            rightItem.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_right")));
            descView2.setVisibility(View.GONE);
            expireDescView.setText(item.expireTime);
            setGradientText(expireDescView);
        }

        /**
         * A null view is ignored. The gradient runs from (0,0) to (16 dp, 48 dp) in the text's own
         * coordinates, and CLAMP extends the end colors past those points.
         */
        void setGradientText(TextView textView) {
            if (textView == null)
                return;

            Shader shader = new LinearGradient(0f, 0f, Res.dip2px(16),
                    Res.dip2px(48), Res.getColor(Res.color("m4399_ope_coupon_expire_time_start")),
                    Res.getColor(Res.color("m4399_ope_coupon_expire_time_end")), Shader.TileMode.CLAMP);
            textView.getPaint().setShader(shader);
            // Redraws the text so the new shader takes effect.
            textView.invalidate();
        }
    }
}
