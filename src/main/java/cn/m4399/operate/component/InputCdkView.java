/*
 * An EditText whose long press checks the clipboard for a CDK. If the text of the first clip item
 * passes EaActivationController.isValidCdkFormat, a PastePopup tip is shown above the field. The
 * popup is a separate window added through WindowManager, centered over the field and kept in
 * place by a global-layout listener. Tapping it copies the CDK into the field, and a touch outside
 * its bounds removes it. show, hide and refreshPosition share the showing flag and anchorRect.
 */
package cn.m4399.operate.component;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.EaActivationController;
import cn.m4399.operate.support.Res;

public class InputCdkView extends EditText {
    private final PastePopup popup;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new PastePopup(context, this);
    }

    private String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when the clipboard service, the clip, its first item or that item's text is
        // missing. Only the first item is read.
        if (clipboard == null) return null;

        ClipData clipboardData = clipboard.getPrimaryClip();
        if (clipboardData == null || clipboardData.getItemCount() <= 0) return null;

        CharSequence text = clipboardData.getItemAt(0).getText();
        return text != null ? text.toString() : null;
    }

    public boolean pasteFromClipboard() {
        String cdk = getClipboardText();
        // The format check receives a string that may be null; without a valid CDK nothing is
        // shown and false is returned.
        if (EaActivationController.isValidCdkFormat(cdk)) {
            popup.show(cdk);
            return true;
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        // super.performLongClick() is not called, so this replaces the field's default long-press
        // handling and always reports the long click as consumed.
        pasteFromClipboard();
        return true;
    }

    /**
     * Tooltip window above the input that offers to paste a CDK.
     */
    private static class PastePopup {
        private final Context context;
        private final EditText editText;
        private final WindowManager.LayoutParams layoutParams;
        /**
         * Every layout pass of the tip window measures it again and moves it, so it stays over the
         * field.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshPosition();
            }
        };
        private final View tipView;
        /**
         * Text pasted on click; it starts empty and is replaced on each show().
         */
        private String cdkText = "";

        /**
         * Screen bounds of the tip, recomputed by measureTip. They serve as the window position
         * and as the area for the outside-touch check.
         */
        private Rect anchorRect = new Rect();
        private boolean showing = false;

        public PastePopup(Context context, EditText editText) {
            this.context = context;
            this.editText = editText;

            tipView = inflate(context, Res.layout("m4399_ea_activation_view_paste_cdk_tool_tip"), null);
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            // FLAG_WATCH_OUTSIDE_TOUCH lets the tip window receive touches outside itself, which
            // the touch listener uses to close it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                 | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                 | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            tipView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are screen-based, the same as anchorRect. A touch inside
                    // keeps the tip open, and returning false lets a tap still reach the click
                    // listener.
                    if (!anchorRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                        hide();
                    }
                    return false;
                }
            });

            tipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PastePopup.this.editText.setText(cdkText);
                    PastePopup.this.editText.setSelection(cdkText.length());
                    hide();
                }
            });
        }

        private void updateTipText(String cdkText) {
            this.cdkText = cdkText;
            TextView textView = tipView.findViewById(Res.id("m4399_ea_id_paste_cdk_text"));
            // Shows the localized prefix followed by the CDK itself.
            textView.setText(context.getString(Res.string("m4399_ea_activation_paste_cdk")) + cdkText);
        }

        private void measureTip() {
            // Unspecified specs let the tip take its natural size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tipView.measure(widthSpec, heightSpec);

            int tipWidth = tipView.getMeasuredWidth();
            int tipHeight = tipView.getMeasuredHeight();
            int[] location = new int[2];
            editText.getLocationOnScreen(location);
            // Example: a field at x 100, y 500 and 600 wide, with a tip 200 by 80, gives left 100
            // + (600 - 200) / 2 = 300 and top 500 - 80 = 420. The tip sits centered directly above
            // the field.
            int tipLeft = location[0] + (editText.getWidth() - tipWidth) / 2;
            int tipTop = location[1] - tipHeight;
            anchorRect = new Rect(tipLeft, tipTop, tipLeft + tipWidth, tipTop + tipHeight);
        }

        private void hide() {
            // Avoids removing a view that was not added. Window manager errors are ignored, and
            // the flag is cleared in either case.
            if (showing) {
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(tipView);
                    // removeOnGlobalLayoutListener exists from API 16 on; below that the listener
                    // stays registered.
                    if (Build.VERSION.SDK_INT >= 16) {
                        tipView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception ignore) {
                }
                showing = false;
            }
        }

        private void updateLayoutParams() {
            layoutParams.width = anchorRect.width();
            layoutParams.height = anchorRect.height();
            layoutParams.x = anchorRect.left;
            layoutParams.y = anchorRect.top;
        }

        public void show(String cdkText) {
            // Hiding first means a repeated long press never adds the same view to the window
            // manager twice.
            hide();
            updateTipText(cdkText);
            addTipView();
        }

        private void addTipView() {
            measureTip();
            updateLayoutParams();

            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(tipView, layoutParams);
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ignore) {
            }
            showing = true;
        }

        private void refreshPosition() {
            // Layout passes that arrive after hide() are ignored.
            if (showing) {
                measureTip();
                updateLayoutParams();
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(tipView, layoutParams);
                } catch (Exception ignore) {
                }
            }
        }
    }
}
