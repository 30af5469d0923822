/*
 * Wraps a navigation bar view, found by id under a given view, and binds its back, close, title
 * and tool controls; each setter returns the same instance so calls can be chained. The
 * NAVIGATION_* constants choose the bar style used by the HTML dialog and fragment.
 * EmptyNavigation stands in when there is no bar: it holds a detached layout and ignores back,
 * close and title calls, so callers need no null checks.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public class Navigation {
    public static final int NAVIGATION_OUTSIDE = 0;
    public static final int NAVIGATION_INSIDE = 1;
    public static final int NAVIGATION_NONE = 2;

    private final ViewGroup bar;

    static class EmptyNavigation extends Navigation {
        public EmptyNavigation(Context context) {
            // The detached layout carries the bar id, so the base constructor's findViewById
            // returns the layout itself.
            super(createBar(context));
        }

        private static ViewGroup createBar(Context context) {
            RelativeLayout bar = new RelativeLayout(context);
            bar.setId(Res.id("m4399_navigation_bar"));
            return bar;
        }

        @Override
        public Navigation backAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation closeAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation noCloseAction() {
            return this;
        }

        @Override
        public Navigation title(Object title) {
            return this;
        }
    }

    public Navigation(View decor) {
        // View.findViewById also matches the view it is called on, so decor can be the bar itself
        // or any ancestor of it.
        this.bar = decor.findViewById(Res.id("m4399_navigation_bar"));
    }

    /**
     * Inflating replaces the stub in the hierarchy, so only the first toolsLayout call on a bar
     * finds it.
     */
    private View inflateTools(int layout) {
        ViewStub stub = bar.findViewById(Res.id("m4399_nav_tools_container"));
        stub.setLayoutResource(layout);
        return stub.inflate();
    }

    public Navigation backAction(View.OnClickListener listener) {
        bar.findViewById(Res.id("m4399_nav_return")).setOnClickListener(listener);
        return this;
    }

    public Navigation closeAction(View.OnClickListener listener) {
        // The close button is made visible only when an action is bound to it.
        View close = bar.findViewById(Res.id("m4399_nav_close"));
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);
        return this;
    }

    public Navigation noCloseAction() {
        View close = bar.findViewById(Res.id("m4399_nav_close"));
        // Allows for bars whose layout has no close button.
        if (close != null) {
            close.setVisibility(View.GONE);
        }
        return this;
    }

    public Navigation title(Object title) {
        TextView tv = bar.findViewById(Res.id("m4399_nav_title"));
        // An Integer is treated as a string resource id and a String is set as the text; any other
        // type, including a CharSequence that is not a String, leaves the text unchanged.
        if (title instanceof Integer) {
            tv.setText(((Integer) title).intValue());
        } else if (title instanceof String) {
            tv.setText(String.valueOf(title));
        }

        return this;
    }

    public Navigation toolsLayout(int resLayout, View.OnClickListener listener) {
        // The listener is attached to the root of the inflated tools layout.
        inflateTools(resLayout).setOnClickListener(listener);
        return this;
    }

    public static class ToolItem {
        final int viewId;
        final View.OnClickListener listener;

        public ToolItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }

    /**
     * Items whose view id is not in the inflated layout are skipped.
     */
    public Navigation toolsLayout(int resLayout, ToolItem... items) {
        View view = inflateTools(resLayout);
        for (ToolItem param : items) {
            View v = view.findViewById(param.viewId);
            if (v != null) {
                v.setOnClickListener(param.listener);
            }
        }
        return this;
    }

    public void useNavigation(boolean visible) {
        // GONE also frees the space the bar took up in the layout.
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
