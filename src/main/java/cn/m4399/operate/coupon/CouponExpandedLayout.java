/*
 * A LinearLayout that caps its measured height. On the first measure it loads the cap from a
 * dimension resource, unless setMaxHeight has already set one, and it never lets the height given
 * to the parent measure exceed that cap.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

public class CouponExpandedLayout extends LinearLayout {
    private int maxHeight;

    public CouponExpandedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Zero means the cap is not yet loaded. The editor preview reads the resource directly
        // instead of going through Res.
        if (maxHeight == 0) {
            maxHeight = isInEditMode()
                    ? getResources().getDimensionPixelOffset(Res.dimen("m4399_dialog_finite_height"))
                    : Res.getDimen(Res.dimen("m4399_dialog_finite_height"));
        }
        // Only an incoming size above the cap is replaced, and it becomes AT_MOST the cap. Smaller
        // sizes keep their original mode.
        if (height > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The argument is a dimension resource id, converted here to pixels.
     */
    void setMaxHeight(int maxHeight) {
        this.maxHeight = getResources().getDimensionPixelOffset(maxHeight);
    }
}
