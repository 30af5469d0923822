/*
 * Holds the icon and label views of one share channel cell, looks them up once in initView, and
 * fills them for each position in bind from the item's icon resource id and name.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class ShareItemViewHolder extends AlViewHolder<ShareModel.ItemEntity> {
    private ImageView iconView;
    private TextView titleView;

    @Override
    protected void initView(View itemView) {
        iconView = (ImageView) itemView.findViewById(Res.id("m4399_ope_share_item_iv"));
        titleView = (TextView) itemView.findViewById(Res.id("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bind(int position, ShareModel.ItemEntity item) {
        iconView.setImageResource(item.icon);
        titleView.setText(item.name);
    }
}
