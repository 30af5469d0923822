/*
 * Binds one coupon item into a list row: the name as HTML, the expiry text, the quota amount, a
 * tag icon and an optional count. initView must run before bind, which uses the cached views. The
 * desc and num views may be absent from the layout, so both are null-checked.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder<CouponResponse.CouponPopupInfo.CouponItem> {
  private TextView yuanView;
  private TextView numView;
  private TextView descView;
  private TextView nameView;
  private TextView quotaView;
  private TextView iconView;

  @Override
  protected void initView(View view) {
    iconView = view.findViewById(Res.id("m4399_ope_new_coupon_icon"));
    quotaView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_quota"));
    nameView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
    descView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
    numView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_num"));
    yuanView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_yuan"));
  }

  @Override
  protected void bind(int position, CouponResponse.CouponPopupInfo.CouponItem data) {
    nameView.setText(Html.fromHtml(data.name));
    if (descView != null) {
      descView.setText(data.expireTime);
    }

    quotaView.setText(String.valueOf(data.quota));
    // Quotas over three digits, such as 1000 with the four-character text "1000", switch the yuan,
    // quota and name sizes to the login dimens in pixels; shorter quotas keep the sizes they
    // already have.
    if (String.valueOf(data.quota).length() > 3) {
      yuanView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_symbol_text")));
      quotaView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_money_text")));
      nameView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_name_text")));
    }

    // An iconType of 0 hides the icon; any other value shows it with iconTitle.
    iconView.setVisibility(data.iconType == 0 ? View.GONE : View.VISIBLE);
    iconView.setText(data.iconTitle);
    // Icon types 1, 3 and 9 use the item icon shape; every other type uses the vip-available
    // shape.
    iconView.setBackgroundResource(
        data.iconType == 1 || data.iconType == 3 || data.iconType == 9
            ? Res.drawable("m4399_ope_shape_coupon_new_item_icon")
            : Res.drawable("m4399_ope_coupon_shape_new_icon_available_vip"));
    if (numView == null) {
      return;
    }

    // An empty iconNum hides the count view; otherwise the view's text is set.
    if (TextUtils.isEmpty(data.iconNum)) {
      numView.setVisibility(View.GONE);
    } else {
      numView.setText(data.iconNum);
    }
  }
}
