package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;

/**
 * Binds the user's VIP level and its upgrade text into the pay screen; hidden without VIP info or
 * when the server does not ask for it.
 */
class OrderInfoBinder {

    void bind(ViewGroup view, RechargeInfo.VipInfo info) {
        View container = view.findViewById(Res.id("m4399_ope_pay_vip_info_container"));
        // A layout without the container is left untouched.
        if (container == null) {
            return;
        }
        // Hidden when there is no info or the server sets show to false.
        if (info == null || !info.show) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);

        TextView level = view.findViewById(Res.id("m4399_ope_pay_vip_info_level"));
        level.setText(info.levelText);

        // highest takes precedence. Otherwise a level of 0 or below shows noVipText, and a
        // positive level shows text.
        String text = info.highest ? info.maxText : info.level <= 0 ? info.noVipText : info.text;
        TextView desc = view.findViewById(Res.id("m4399_ope_pay_vip_info_desc"));
        // Null or empty text clears the description; other text is shown as HTML.
        desc.setText(TextUtils.isEmpty(text) ? "" : AlText.htmlFormat(text));
    }
}
