/*
 * Base for fragments hosted by AbsActivity. onCreateView checks isStateValid, inflates getLayoutId
 * into contentView and then calls initViews; the view helpers all look up ids inside contentView.
 * The title comes from the arguments or from defaultTitle and goes to a navigation bar whose back
 * action goes through the activity's onBackPressed. AbsActivity calls onBackPressed and
 * onActivityFinish on the visible instance, and replaceWith swaps fragments through the host.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

public abstract class AbsFragment extends DialogFragment {
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";
    /**
     * Null until onCreateView inflates it, so the helpers below must run from initViews onward.
     */
    protected View contentView;

    public static AbsFragment create(Class<? extends AbsFragment> cls, Bundle args) {
        // Returns null if no instance is produced; otherwise args are set before the fragment is
        // used.
        AbsFragment fragment = Reflect.newInstance(cls);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    protected final <T extends View> T findView(int id) {
        // The return type is inferred at the call site; a mismatched type fails with
        // ClassCastException at the assignment.
        return contentView.findViewById(id);
    }

    protected abstract int getLayoutId();

    protected final void setVisibleOrInvisible(int id, boolean isVisible) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected final String resolveTitle() {
        Bundle bd = getArguments();
        if (bd != null) {
            Object arg = bd.get(KEY_FRAGMENT_TITLE);
            // A non-zero Integer is read as a string resource and a non-empty String is used as it
            // is; anything else, such as Integer 0, falls through to defaultTitle.
            if (arg instanceof Integer && ((Integer) arg != 0)) {
                return getString((Integer) arg);
            } else if (arg instanceof String && !TextUtils.isEmpty((String) arg)) {
                return (String) arg;
            }
        }
        return defaultTitle();
    }

    protected String defaultTitle() {
        return "";
    }

    /**
     * Hook; returning false makes onCreateView show a toast and finish the activity.
     */
    protected boolean isStateValid() {
        return true;
    }

    protected void goBack() {
        if (getActivity() != null) {
            // Going through the activity lets AbsActivity ask the visible fragments first, this
            // one included.
            getActivity().onBackPressed();
        }
    }

    protected final void initNavigation() {
        // Needs contentView, so it is called from initViews or later.
        new Navigation(contentView)
                .title(resolveTitle())
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
    }

    public final Activity nonNullActivity() {
        FragmentActivity act = getActivity();
        if (act != null) {
            return act;
        }
        // Thrown when the fragment is not attached.
        throw new RuntimeException("no attached to an Activity");
    }

    /**
     * Initialize views here; called right after the content view is inflated.
     */
    protected abstract void initViews();

    /**
     * No-op by default; AbsActivity.finish calls it on the visible fragment.
     */
    public void onActivityFinish() {
    }

    /**
     * Notify when the activity catch the back event.
     *
     * @return true if the fragment have consumed the event, otherwise not.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (!isStateValid()) {
            Toast.makeText(getActivity(), Res.getString(Res.string("m4399_error_broken_state")),
                    Toast.LENGTH_SHORT).show();
            // The activity finishes and the base view is returned, so contentView stays null and
            // initViews is skipped.
            finishActivity2();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        int layoutId = getLayoutId();

        // Layout id 0 means no view, and initViews is not called.
        if (layoutId == 0) {
            return null;
        }
        // Inflated with no parent, so root layout parameters from a container are not applied.
        contentView = inflater.inflate(layoutId, null, false);
        // Clickable so touches stop here instead of reaching views beneath, such as an earlier
        // fragment left in the container by addFragment.
        contentView.setClickable(true);
        initViews();
        return contentView;
    }

    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            //noinspection ConstantConditions
            activity.setRequestedOrientation(orientation);
        }
    }

    protected final void replaceWith(Fragment fragment, boolean stack) {
        // The host is assumed to be an AbsActivity; with a null activity or fragment, this only
        // logs an error.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null || fragment == null) {
            AlContext.supportLog.e("WARNING: Activity or fragment is null? ");
            return;
        }
        activity.replaceFragment(fragment, stack);
    }

    protected final void finishActivity2() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected final void setText3(int id, CharSequence text) {
        TextView tv = (TextView) contentView.findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected final void setTextRes(int id, int textRes) {
        TextView tv = (TextView) contentView.findViewById(id);
        if (tv != null) {
            tv.setText(textRes);
        }
    }

    protected final void setOnClick(int id, View.OnClickListener listener) {
        View view = contentView.findViewById(id);
        if (view != null) {
            // The view is also made clickable and focusable, so plain views react to taps.
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    protected final void setVisibleOrGone(int id, boolean isVisible) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
}
