/*
 * Shows the VIP coupon popup when the popupTypeTwo config is present, then calls
 * AppLog.showLoginReminder, either from the dismiss listener or directly. VipInfo adds the month
 * and VIP titles to the common popup info. VipDialog binds them with a rotated level badge and a
 * coupon grid, and VipItem gives each row VIP backgrounds. VipDialog keeps its info in a static
 * field that each construction overwrites, and its click handler reads that field when it runs.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.coupon.CouponResponse.CouponPopupInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONObject;

/**
 * vip弹券
 */
public class VipCoupon {
    /**
     * 有VIP券配置时弹出VIP券弹窗，关闭后继续后续弹券流程。
     */
    public static void showVipCoupon() {
        // Without a VIP config the flow moves straight on. Either way, AppLog.showLoginReminder runs
        // exactly once.
        if (CouponManager.getInstance().getConfig().popupTypeTwo != null) {
            // The next step sits in the dismiss listener, so it runs only after this dialog
            // closes.
            VipDialog dialog = new VipDialog(ProviderHub.getInstance().getActivity(),
                    CouponManager.getInstance().getConfig().popupTypeTwo);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppLog.showLoginReminder();
                }
            });
            dialog.show();
        } else {
            AppLog.showLoginReminder();
        }
    }

    static class VipInfo extends CouponPopupInfo {
        String monthTitle;
        String vipTitle;

        @Override
        public void fromJson(JSONObject rsp) {
            super.fromJson(rsp);
            if (config != null) {
                monthTitle = config.optString("title_month");
                vipTitle = config.optString("title_vip");
            }
        }
    }

    private static class VipDialog extends CouponDialog {
        /**
         * Static, so every VipDialog shares it. The constructor overwrites it, and bindExtras and
         * the click handler read whatever was set last.
         */
        private static VipInfo info;

        private VipDialog(Activity activity, VipInfo vipInfo) {
            super(activity, new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).layout(Res.layout("m4399_ope_coupon_vip_dialog")), vipInfo);
            info = vipInfo;
        }

        @Override
        protected void bindContent() {
            super.bindContent();

            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Event 39 is reported when the manager has no listener and 176 when it has
                    // one, labeled as the VIP popup.
                    reportEvent(CouponManager.getInstance().getListener() == null ? 39 : 176, info.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_vip")));
                    handleAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();
            TextView vipView = findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title_level"));
            vipView.setText(info.vipTitle);
            // The badge and its parent are drawn on software layers whose paint uses
            // anti-aliasing, bitmap filtering and dithering. The badge is then tilted 8 degrees
            // counter-clockwise.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            vipView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            View parentView = (View) vipView.getParent();
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            vipView.setBackgroundResource(Res.drawable("m4399_ope_coupon_vip_dialog_level_bg"));
            vipView.setRotation(-8f);
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_month"), info.monthTitle);
            applyGradient(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Res.color("m4399_ope_coupon_title_vip_start"),
                    Res.color("m4399_ope_coupon_title_vip_end"));

            // Above two coupons the grid uses the compact layout in three columns. Only above six,
            // which is more than two full rows, is the frame capped at a max height. Example: 6
            // coupons fill two rows uncapped, while 7 start a third row and are capped.
            boolean isMore = info.coupons.size() > 2;
            GridView view = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            String layoutName = isMore ? "m4399_ope_coupon_new_item_more" : "m4399_ope_coupon_new_item";

            AlAdapter adapter = new AlAdapter<>(view, info.coupons,
                    VipItem.class, Res.layout(layoutName));
            if (isMore) {
                view.setNumColumns(3);
            }

            if (info.coupons.size() > 6) {
                CouponExpandedLayout layout = findViewById(Res.id("m4399_ope_coupon_vip_fl"));
                layout.setMaxHeight(Res.dimen("m4399_ope_coupon_vip_max_height"));
            }
            view.setAdapter(adapter);

            reportEvent(174, info.buttonFunc, Res.getString(Res.string("m4399_ope_coupon_report_vip")));
            // Records this popup as type 2.
            CouponManager.getInstance().setPopupType(2);
        }
    }

    private static class VipItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout rightItem;
        private RelativeLayout topItem;
        private TextView nameView3;

        @Override
        protected void initView(View view) {
            super.initView(view);
            quotaBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightItem = view.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            topItem = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg_top"));
            nameView3 = view.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bind(int position, CouponPopupInfo.CouponItem item) {
            super.bind(position, item);
            // As in ManualItem, the branch follows which views the item layout contains, and a
            // layout with neither view keeps the base styling.
            if (quotaBg != null) {
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_left_yellow")));
                rightItem.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_right")));
            } else if (topItem != null) {
                topItem.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_top_white")));
                nameView3.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_bottom")));
            }
        }
    }
}
