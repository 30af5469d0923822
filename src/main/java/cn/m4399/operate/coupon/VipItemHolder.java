/*
 * Binds one JSON cell of the VIP upgrade grid to its thumbnail, corner label and description,
 * reading the icon, corner_mark and title keys.
 */
package cn.m4399.operate.coupon;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipItemHolder extends AlViewHolder<JSONObject> {
    private NetworkImageView thumbnail;
    private TextView tvCorner;
    private TextView tvDesc;

    @Override
    protected void initView(View itemView) {
        thumbnail = (NetworkImageView) itemView.findViewById(Res.id(
                "m4399_ope_vip_upgrade_item_thumbnail"));
        tvCorner = (TextView) itemView.findViewById(Res.id("m4399_ope_vip_upgrade_item_tv_corner"));
        tvDesc = (TextView) itemView.findViewById(Res.id("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    @Override
    protected void bind(int position, JSONObject item) {
        // The icon value is passed to the network image view as its URL.
        thumbnail.setImageUrl(item.optString("icon"));
        // An empty or missing corner_mark hides the corner label; otherwise the label shows its
        // text.
        if (TextUtils.isEmpty(item.optString("corner_mark"))) {
            tvCorner.setVisibility(View.GONE);
        } else {
            tvCorner.setText(item.optString("corner_mark"));
        }
        tvDesc.setText(item.optString("title"));
    }
}
