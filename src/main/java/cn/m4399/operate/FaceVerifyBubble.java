/*
 * Builds and shows a banner bubble from an AlertInfo notice, and also acts as the click listener
 * for labels inside the bubble's content text. createBubble stores the activity that onFinished
 * later passes to UrlRouter, so it must run before any label click. Title, rich content and footer
 * countdown text come from the notice; width and horizontal offset come from resources and screen
 * state.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.fv.AlertInfo;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class FaceVerifyBubble implements AlListener<String> {
    /**
     * Set by createBubble and used by onFinished, so clicks route through the activity of the most
     * recently built bubble.
     */
    private Activity activity;

    public BannerNotification createBubble(Activity activity, AlertInfo notice) {
        this.activity = activity;
        BannerNotification bubble = BannerNotification.create();

        View view = AlContext.inflate(Res.layout("m4399_ope_face_verify_bubble"));
        bubble.setView(view);
        TextView titleView = view.findViewById(Res.id("m4399_ope_id_fv_title"));
        AlignTextView contentView = view.findViewById(Res.id("m4399_ope_id_fv_content"));
        contentView.setOnALabelClick(this);

        titleView.setText(notice.title);
        // A null or empty title hides the title row entirely instead of showing a blank line.
        titleView.setVisibility(TextUtils.isEmpty(notice.title) ? View.GONE : View.VISIBLE);
        contentView.setData(notice.content, Res.color("m4399_ope_color_deffffff"), 2f, 12);

        // Shows the footer text with a countdown value of 0.
        bubble.setNegativeCountdown(notice.footer.text, 0);

        bubble.setWidth(activity.getResources().getDimensionPixelOffset(
                Res.dimen("m4399_ope_banner_width")))
                .setOffsetX(OperateCenter.getInstance().getConfig().isPortrait()
                        && NotchAdapter.getNotchHeight() == 0 ? 0 :
                        NavigationBarHelper.getNavigationBarHeight(false, activity))
                .show(true);

        return bubble;
    }

    @Override
    public void onFinished(AlResult<String> r) {
        // r.data() is the string the content view reports for the clicked label.
        UrlRouter.handleUrl(activity, this, r.data());
    }
}
