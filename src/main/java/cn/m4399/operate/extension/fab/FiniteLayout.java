/*
 * Caps its own measured height: when the parent offers more than a maximum read from a dimension
 * resource, the height spec becomes AT_MOST that maximum, otherwise the parent's spec passes
 * through unchanged.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

/**
 * Used to cap the height of the container.
 */
public class FiniteLayout extends LinearLayout {
    /**
     * A dimension resource id rather than pixels; 0 selects the default finite-height dimen.
     */
    private int customHeight;

    public FiniteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        customHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight;
        int measure = MeasureSpec.getSize(heightMeasureSpec);

        // In the layout editor the size is read through the view's own resources instead of the
        // Res helper.
        if (isInEditMode()) {
            maxHeight = getResources().getDimensionPixelOffset(customHeight == 0
                    ? Res.dimen("m4399_dialog_finite_height") : customHeight);
        } else {
            maxHeight = Res.getDimen(customHeight == 0
                    ? Res.dimen("m4399_dialog_finite_height") : customHeight);
        }

        // Example: parent offers 900 px and the cap is 600 px, so children are measured with
        // AT_MOST 600; if the parent offers 400, its original spec, mode included, is kept.
        super.onMeasure(widthMeasureSpec, measure > maxHeight
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    /**
     * Set up a custom height. Pass 0 to reset it.
     */
    public void setCustomHeight(int height) {
        // requestLayout makes the new cap apply on the next measure pass.
        customHeight = height;
        requestLayout();
    }
}
