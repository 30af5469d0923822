/*
 * Runs the chain of manual coupon popups and ends it with the login reminder. showCoupon picks the
 * first popup, else the second, else CouponReminder.showLoginReminder. Each dialog's dismiss
 * listener then picks the next step, so with both popups configured the order is first, second,
 * reminder. The static reminderShown flag records whether the last dismissed dialog was the first
 * popup, and showAutoCoupon uses it to resume with the second popup or go to the reminder.
 * ManualDialog chooses its layout, title colors and row holder from getType.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.coupon.CouponResponse.CouponPopupInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 被动弹券
 */
class ManualCoupon {
    /**
     * Becomes true when the first popup is dismissed, and becomes false again when the second
     * popup is dismissed. Only the dismiss listener sets it.
     */
    private static boolean reminderShown = false;

    /**
     * No canShow check here; CouponReminder.showLoginReminder checks it on its own path.
     */
    static void showAutoCoupon() {
        if (reminderShown && CouponManager.getInstance().getConfig().secondPopup != null) {
            showDialog(CouponManager.getInstance().getConfig().secondPopup,
                    false);
        } else {
            CouponReminder.showLoginReminder();
        }

    }

    /**
     * 根据不同的条件发起不同的弹券。
     */
    static void showCoupon() {
        if (!CouponManager.getInstance().canShow()) {
            return;
        }

        // Order of priority: first popup, then second popup, then the expiry reminder.
        if (CouponManager.getInstance().getConfig().firstPopup != null) {
            showDialog(CouponManager.getInstance().getConfig().firstPopup, true);
        } else if (CouponManager.getInstance().getConfig().secondPopup != null) {
            showDialog(CouponManager.getInstance().getConfig().secondPopup, false);
        } else {
            CouponReminder.showLoginReminder();
        }
    }

    /**
     * The reminderShown argument is true only for the first popup. On dismiss it is copied into
     * the static flag, then canShow is checked again so the chain can stop partway. Trace with
     * both popups: the first (true) closes, the second (false) opens, and its close leads to
     * showLoginReminder. With only the first popup, its close goes straight to the reminder.
     */
    private static void showDialog(ManualInfo info, final boolean reminderShown) {
        ManualDialog dialog = new ManualDialog(ProviderHub.getInstance().getActivity(), info);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                ManualCoupon.reminderShown = reminderShown;
                if (!CouponManager.getInstance().canShow()) {
                    return;
                }

                if (reminderShown && CouponManager.getInstance().getConfig().secondPopup != null) {
                    showDialog(CouponManager.getInstance().getConfig().secondPopup,
                            false);
                } else {
                    CouponReminder.showLoginReminder();
                }
            }
        });
        dialog.show();
    }

    static class ManualInfo extends CouponPopupInfo {
        String title1;
        String title2;

        @Override
        public void fromJson(JSONObject rsp) {
            super.fromJson(rsp);
            if (config != null) {
                // A missing title array leaves both titles null. A one-element array gives title2
                // as an empty string through optString.
                JSONArray array = config.optJSONArray("title");
                if (array == null) return;
                title1 = array.optString(0);
                title2 = array.optString(1);
            }
        }
    }

    private static class ManualDialog extends CouponDialog {
        private final ManualInfo info;

        private ManualDialog(Activity activity, ManualInfo info) {
            // getType 1 selects the auto layout, and every other value uses the none layout.
            super(activity, new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).layout(Res.layout(info.getType == 1 ? "m4399_ope_coupon_new_dialog_auto" : "m4399_ope_coupon_new_dialog_auto_none")), info);
            this.info = info;
        }

        @Override
        protected void bindContent() {
            super.bindContent();
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Event 39 is reported when the manager has no listener and 176 when it has
                    // one. The label marks this as the ordinary popup.
                    reportEvent(CouponManager.getInstance().getListener() == null ? 39 : 176, info.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));
                    handleAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), info.title1);
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), info.title2);
            if (info.getType == 1) {
                applyGradient(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), Res.color("m4399_ope_coupon_title_new_auto_start"),
                        Res.color("m4399_ope_coupon_title_new_auto_end"));
            } else {
                applyGradient(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), Res.color("m4399_ope_coupon_title_new_start"),
                        Res.color("m4399_ope_coupon_title_new_end"));
                applyGradient(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), Res.color("m4399_ope_coupon_title_new_left_start"),
                        Res.color("m4399_ope_coupon_title_new_left_end"));
            }
            // The max-height resource depends on getType and is applied for any coupon count.
            CouponExpandedLayout layout = findViewById(Res.id("m4399_ope_coupon_new_fl"));
            String layoutName = "m4399_ope_coupon_new_max_height";
            if (info.getType == 1) {
                layoutName = "m4399_ope_coupon_new_auto_max_height";
            }
            layout.setMaxHeight(Res.dimen(layoutName));

            // More than two coupons switch to the compact item layout in three columns, e.g. 4
            // coupons lay out as 3 + 1.
            boolean isMore = info.coupons.size() > 2;
            GridView view = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            layoutName = isMore ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item";
            // Type 1 uses the base holder with no extra backgrounds, and all other types use
            // ManualItem.
            AlAdapter adapter = new AlAdapter<>(view, info.coupons,
                    info.getType == 1 ? CouponViewHolder.class : ManualItem.class,
                    Res.layout(layoutName));
            if (isMore) {
                view.setNumColumns(3);
            }

            view.setAdapter(adapter);

            // 非自动样式下，一张或三张券时列表居中
            if (info.getType != 1) {
                // Only 1 or 3 coupons get centered gravity. The cast relies on the grid's parent
                // being a FrameLayout.
                if (info.coupons.size() == 1 || info.coupons.size() == 3) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.gravity = Gravity.CENTER;
                    view.setLayoutParams(params);
                }
            }

            reportEvent(174, info.buttonFunc, Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));

            // Records this popup as type 3.
            CouponManager.getInstance().setPopupType(3);
        }
    }

    private static class ManualItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout rightItem;
        private RelativeLayout topItem;
        private TextView nameView2;

        @Override
        protected void initView(View view) {
            super.initView(view);
            quotaBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightItem = view.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            topItem = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg_top"));
            nameView2 = view.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bind(int position, CouponPopupInfo.CouponItem item) {
            super.bind(position, item);
            // The branch follows which views the inflated item layout contains: the side-by-side
            // layout has quotaBg, the other has the top view. rightItem and nameView2 are used
            // without their own null checks, and a layout with neither view keeps the base
            // styling.
            if (quotaBg != null) {
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_left_yellow")));
                rightItem.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_right")));
            } else if (topItem != null) {
                topItem.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_top_white")));
                nameView2.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_bottom")));
            }
        }
    }
}
