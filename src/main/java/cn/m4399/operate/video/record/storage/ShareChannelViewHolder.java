/*
 * Binds one share-channel cell: an icon, a title, and a label shown only for the game store
 * channel. That channel is found by comparing the title with the localized game store string.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class ShareChannelViewHolder extends AlViewHolder<ShareChannelViewHolder.ShareChannel> {
    private ImageView iconView;
    private TextView titleView;
    private TextView labelView;

    @Override
    protected void initView(View view) {
        iconView = view.findViewById(Res.id("m4399_ope_share_item_iv"));
        titleView = view.findViewById(Res.id("m4399_ope_share_item_tv"));
        labelView = view.findViewById(Res.id("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bind(int position, ShareChannel data) {
        iconView.setImageResource(data.iconRes);
        titleView.setText(data.title);
        // Matching is by text, so the label follows the title string, not the position.
        labelView.setVisibility(data.title.equals(Res.getString(Res.string("m4399_ope_share_game_store"))) ? View.VISIBLE : View.GONE);
    }

    /**
     * Plain value for one grid cell; its title also acts as the channel's identity in
     * PublishDialog's click handler.
     */
    static class ShareChannel {
        String title;
        int iconRes;

        ShareChannel(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }
}
