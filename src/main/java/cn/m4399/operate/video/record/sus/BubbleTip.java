/*
 * Shows a one-time hint bubble as a floating window over the current activity. showTip consumes a
 * per-user first-time flag, fills in the tip text with the selected recording duration, places the
 * bubble by screen orientation and adds it through the activity's WindowManager. hide removes it
 * again. The shown flag links show and hide, so hide does nothing before a show and repeated hides
 * are harmless.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RecordFloatParams;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleTip {
    private final View tipView;
    private boolean shown;

    BubbleTip(Context context) {
        this.tipView = View.inflate(context,
                Res.layout("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Returns true only on the first call for a given user uid: the stored flag defaults to true
     * and is set to false as soon as it is read as true, so later calls for that uid return false.
     */
    private static boolean isFirstEnter() {
        String keyFirstEnterPop = "key_first_enter_pop_" + ProviderHub.getInstance()
                .getUserModel().uid;
        boolean firstEnter = SdkPreference.get(keyFirstEnterPop, true);
        if (firstEnter) {
            SdkPreference.set(keyFirstEnterPop, false);
        }
        return firstEnter;
    }

    /**
     * Measures with UNSPECIFIED specs so the tip reports its natural size. Its top-left goes to
     * 16dp, 70dp in portrait or 50dp, 50dp in landscape; show reads only left and top.
     */
    private Rect computeBounds() {
        int specWidth = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);
        tipView.measure(specWidth, specWidth);
        int width = tipView.getMeasuredWidth();
        int height = tipView.getMeasuredHeight();

        // Horizontal start
        int start;
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            start = Res.dip2px(16);
        } else {
            start = Res.dip2px(50);
        }

        // Vertical top
        int top = Res.dip2px(50);
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            top = Res.dip2px(70);
        }

        return new Rect(start, top, start + width, top + height);
    }

    void show(Rect bounds) {
        WindowManager.LayoutParams params = RecordFloatParams.create();
        params.x = bounds.left;
        params.y = bounds.top;
        WindowManager m = (WindowManager) ProviderHub.getInstance().
                getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The view is attached before the portrait padding is applied, so in portrait its right
        // padding grows by 16dp after it is already in the window.
        m.addView(tipView, params);

        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            // Extra right padding in portrait.
            tipView.setPadding(tipView.getPaddingLeft(), tipView.getPaddingTop(),
                    tipView.getPaddingRight() + Res.dip2px(16), tipView.getPaddingBottom());
        }

        shown = true;
    }

    void showTip() {
        if (!isFirstEnter()) {
            return;
        }

        TextView label = (TextView) tipView.findViewById(Res.id("m4399_record_fab_tip_content_click"));
        Rect bounds = computeBounds();
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Fill in the tip text
        TextView info = (TextView) tipView.findViewById(Res.id("m4399_record_fab_pop_content"));
        info.setText(Res.getString(Res.string("m4399_record_suspension_pop_content"),
                RecordSettings.getSelectedDuration()));
        // Removing any earlier copy first stops the same view from being added twice when showTip
        // runs again.
        hide();
        show(bounds);
    }

    void hide() {
        if (shown) {
            ViewManager m = (WindowManager) ProviderHub.getInstance().
                    getActivity().getSystemService(Context.WINDOW_SERVICE);
            if (m != null) {
                // Failures from removeView are swallowed and shown is cleared anyway, so the next
                // show adds the view afresh.
                try {
                    m.removeView(tipView);
                } catch (Exception e) {
                    // Ignore
                }
            }
            shown = false;
        }
    }
}
