/*
 * Builds and shows the anti-addiction banner bubble from a Notice. It inflates the bubble layout
 * and renders the notice text, adding an inline link when the notice has one, with label clicks
 * sent to urlListener. It then starts a countdown and places the banner with a horizontal offset
 * that depends on orientation and notch.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.ForumPost;
import cn.m4399.operate.NavigationBarHelper;
import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.Notice;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;

class AntiBubbleFactory {

    /**
     * Returns the popup in every case; if the layout lacks the content view, the popup has its
     * view set but is neither sized, counted down nor shown.
     */
    static BannerNotification createBubble(final Activity activity, final Notice config,
                                           final AlListener<String> urlListener) {
        final BannerNotification popup = BannerNotification.create();

        View bubbleContent = AlContext.inflate(Res.layout("m4399_ope_banner_anti_bubble"));
        popup.setView(bubbleContent);

        final AlignTextView content =
                (AlignTextView) bubbleContent.findViewById(Res.id("m4399_ope_id_atv_content"));
        if (null != content) {
            content.setOnALabelClick(urlListener);
            ForumPost link = config.link;
            // The anchor is added only when both link url and name are non-empty; its
            // customonclick: href goes to the label click handler set just above rather than being
            // opened directly.
            content.setData(
                    AlText.nonEmpty(link.url, link.name)
                            ? config.content + "  <a" +
                            " href='customonclick:" + link.url + "' style='color:#ffa92d'" +
                            ">" + link.name + "</a>"
                            : config.content,
                    Res.color("m4399_ope_color_ffffff"),
                    2.5F,
                    13
            );
            // expireTime is in seconds and is scaled to milliseconds, e.g. 30 becomes 30000L.
            popup.setNegativeCountdown(config.expireText, config.expireTime * 1000L);
            // The horizontal offset is 0 only in portrait with no notch; in every other case the
            // banner is shifted by the navigation bar height.
            popup.setWidth(
                    activity.getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_banner_width")))
                    .setOffsetX(OperateCenter.getInstance().getConfig().isPortrait()
                            && 0 == NotchAdapter.getNotchHeight() ? 0 :
                            NavigationBarHelper.getNavigationBarHeight(false, activity))
                    .show(true);
        }

        return popup;
    }
}
