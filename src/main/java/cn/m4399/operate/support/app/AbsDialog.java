/*
 * Base dialog driven by a Builder. The theme goes to the Dialog constructor; the layout and
 * cancelable flag are set in onCreate, which then calls the subclass's bindContent and then
 * bindExtras. A width read from a dimension resource in the constructor is written to the window
 * by applyWidth on each focus change, and show picks a window animation before showing. The
 * helpers set text, visibility and clicks by view id and skip views that are missing.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

public abstract class AbsDialog extends Dialog {
    /**
     * The builder itself is kept, not a copy; subclasses read labels, listeners and resources from
     * it.
     */
    protected Builder params;
    /**
     * Pixel width, resolved once from params.widthRes.
     */
    private int width;

    public AbsDialog(Context context, Builder params) {
        // The theme can only be applied through the Dialog constructor, so it is passed to super
        // first.
        super(context, params.themeRes);

        // With an invalid context, this returns before params and width are stored.
        if (!AlChecker.isActivityValid(context)) {
            AlContext.supportLog.e("Activity used to create dialog is invalid");
            return;
        }
        this.params = params;
        // A positive widthRes is treated as a dimension id; 0 or -1 leaves the theme's width.
        if (params.widthRes > 0) {
            width = getContext().getResources().getDimensionPixelOffset(this.params.widthRes);
        }
    }

    protected final void setTextRes(int id, int textRes) {
        TextView tv = (TextView) findViewById(id);
        if (tv != null) {
            // Made visible before the text is set, so a hidden title appears once it has text.
            tv.setVisibility(View.VISIBLE);
            tv.setText(textRes);
        }
    }

    protected final void setVisibleOrInvisible(int id, boolean isVisible) {
        View view = findViewById(id);
        if (view != null) {
            // INVISIBLE keeps the view's space in the layout, unlike setVisibleOrGone.
            view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Any exception from dismissing is swallowed, so the call then has no effect for the
            // caller.
            super.dismiss();
        } catch (Exception e) {
            // ignore
        }
    }

    protected final void applyWidth() {
        if (params.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                // Only the width attribute changes; the other window attributes are written back
                // as read.
                attrs.width = width;
                window.setAttributes(attrs);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notch handling is applied before the content view is set.
        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportDialog(this);
        }

        setContentView(params.layoutRes);
        setCancelable(params.cancelable);

        // bindContent runs before bindExtras, so extras can rely on the title and buttons already
        // being bound.
        bindContent();

        bindExtras();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every gain and loss of focus, so the width is set again after the window is
        // shown.
        applyWidth();
    }

    @Override
    public final void setTitle(int titleRes) {
        // Both setTitle overrides are final and write into the same title TextView, making it
        // visible.
        setTextRes(Res.id("m4399_id_tv_dialog_title"), titleRes);
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            if (window != null) {
                int windowAnimation = params.transitionRes;
                // transitionRes -1 means none was chosen. The default dialog animation is used
                // only when widthRes is also -1; with the builder's defaults (positive widthRes,
                // transitionRes -1), no animation is set and the theme's applies.
                if (windowAnimation != -1) {
                    window.setWindowAnimations(windowAnimation);
                } else if (params.widthRes == -1) {
                    // Fall back to the default dialog animation.
                    window.setWindowAnimations(AlContext.options().dialogAnim);
                }
            }
            super.show();
        } catch (Throwable e) {
            // Any Throwable from show is printed, and the dialog is then not shown.
            e.printStackTrace();
        }
    }

    @Override
    public final void setTitle(CharSequence text) {
        setText2(Res.id("m4399_id_tv_dialog_title"), text);
    }

    protected final void inflateStub(int stubId) {
        ViewStub stub = (ViewStub) findViewById(stubId);
        if (stub != null) {
            // Once inflated, the stub is replaced in the view hierarchy, so later lookups of
            // stubId find nothing and the call does nothing.
            stub.inflate();
        }
    }

    protected final void setText2(int id, CharSequence text) {
        TextView tv = (TextView) findViewById(id);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected abstract void bindContent();

    protected abstract void bindExtras();

    protected final void setVisibleOrGone(int id, boolean isVisible) {
        View view = findViewById(id);
        if (view != null) {
            // GONE frees the view's space in the layout.
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fields are package-private and read by AbsDialog and ActionDialog. Defaults: not cancelable,
     * the base dialog theme, normal width and no transition (-1). For titles and buttons,
     * ActionDialog prefers non-empty text over a resource id.
     */
    public static class Builder {
        CharSequence negativeText;
        CharSequence positiveText;
        CharSequence title;
        boolean cancelable = false;
        int layoutRes;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener positiveListener;
        int negativeTextRes;
        int positiveTextRes;
        /**
         * Resource ids are looked up when the builder is created.
         */
        int themeRes = Res.style("m4399.Theme.Dialog.Base");
        int titleRes;
        int transitionRes = -1;
        int widthRes = Res.dimen("m4399_dialog_width_normal");

        public Builder cancelable(boolean cancel) {
            this.cancelable = cancel;
            return this;
        }

        public Builder layout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder negativeButton(int negativeTextRes,
                                      DialogInterface.OnClickListener listener) {
            this.negativeTextRes = negativeTextRes;
            this.negativeListener = listener;
            return this;
        }

        public Builder positiveButton(int positiveTextRes,
                                      DialogInterface.OnClickListener listener) {
            this.positiveTextRes = positiveTextRes;
            this.positiveListener = listener;
            return this;
        }

        public Builder theme(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Builder title(CharSequence text) {
            this.title = text;
            return this;
        }

        public Builder transition(int transitionRes) {
            this.transitionRes = transitionRes;
            return this;
        }

        public Builder width(int width) {
            // Takes a dimension resource id, not pixels; -1 keeps the theme width and allows the
            // default animation fallback in show.
            this.widthRes = width;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }
    }
}
