/*
 * Binds one ChannelRank into a pay channel row: icon loaded from a URL, name text, radio, and a
 * state label drawn into a container by PayChannelStateBinder. Unsupported channels dim all three
 * views to half opacity. A channel whose firstLeaf() is "0" shows its name formatted together with
 * the PayManager amount in two styled spans. Other channels show the plain name.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelViewHolder extends AlViewHolder<ChannelRank> {
    NetworkImageView icon;
    TextView name;
    ImageView radio;
    FrameLayout labelContainer;
    /**
     * One binder per holder, created in initView and reused on every bind.
     */
    PayChannelStateBinder label;

    @Override
    protected void initView(View view) {
        icon = view.findViewById(Res.id("m4399_ope_pay_channel_ico"));
        name = view.findViewById(Res.id("m4399_ope_pay_channel_name"));
        labelContainer = view.findViewById(Res.id("m4399_ope_pay_channel_label_container"));
        radio = view.findViewById(Res.id("m4399_ope_pay_channel_radio"));
        label = new PayChannelStateBinder();
    }

    @Override
    protected void bind(int position, ChannelRank channel) {
        final boolean isSupported = channel.isSupported();
        icon.setAlpha(isSupported ? 1.f : .5f);
        name.setAlpha(isSupported ? 1.f : .5f);
        radio.setAlpha(isSupported ? 1.f : .5f);
        icon.setImageUrl(channel.url);

        CharSequence ref = channel.firstLeaf().equals("0") ?
                formatName(channel.name) : channel.name;
        name.setText(ref);

        label.bindChannelState(labelContainer, channel);
    }

    private CharSequence formatName(String name) {
        // The amount is truncated to int, so 12.7 becomes 12; only a value of -1 or below falls
        // back to the plain name.
        int youbiCount = (int) PayManager.getInstance().getAmount();

        // The name formatter receives two styled parts: the channel name at 14sp and the amount
        // text at 12sp, each with its own colour.
        return youbiCount > -1 ?
                AlText.spanFormat(
                        Res.string("m4399_ope_pay_channel_youbi_name_formatter"),
                        new Pair[]{
                                new Pair<>(name, new CharacterStyle[]{
                                        new ForegroundColorSpan(Color.parseColor("#de000000")),
                                        new AbsoluteSizeSpan(spToPx(14))
                                }),
                                new Pair<>(Res.getString(
                                        Res.string("m4399_ope_pay_channel_youbi_value_formatter"), youbiCount),
                                        new CharacterStyle[]{
                                                new ForegroundColorSpan(Color.parseColor("#66000000")),
                                                new AbsoluteSizeSpan(spToPx(12))
                                        }
                                )}) : name;
    }

    private static int spToPx(int sp) {
        // Converts sp to pixels with the resource display metrics and truncates, so 14sp at a
        // scaled density of 3.0 gives 42.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, Res.resource().getDisplayMetrics());
    }
}
