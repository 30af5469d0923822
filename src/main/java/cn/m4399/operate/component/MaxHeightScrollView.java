/*
 * A ScrollView with a height cap. When maxHeight is positive, onMeasure measures against an
 * AT_MOST spec of that size, so short content wraps and taller content scrolls within the cap. The
 * cap starts from a notice-dialog dimension and can be changed by resource id or in pixels.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import cn.m4399.operate.support.Res;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight = getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = this.maxHeight;
        // Example: with a 300 px cap, 500 px of content measures at most 300. A positive cap
        // replaces the parent's height spec entirely, while a cap of 0 or less uses the parent's
        // spec as is.
        super.onMeasure(widthMeasureSpec, maxHeight > 0 ? View.MeasureSpec.makeMeasureSpec(
                maxHeight,
                View.MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    public void setMaxHeight(int resId) {
        // Expects a dimension resource id, not a pixel value.
        maxHeight = getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Takes a pixel value.
     */
    public void setMaxHeightIntValue(int px) {
        maxHeight = px;
    }
}
