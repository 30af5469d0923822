/*
 * Hosts fragments in one container. Its setup arrives as intent extras that Launcher writes: the
 * entry fragment's class name, the layout, the theme and a bundle passed on as the fragment's
 * arguments. onCreate reads the extras, makes the entry fragment by reflection, applies the theme,
 * sets the layout and adds the fragment, and it finishes with a toast when the extras or the
 * fragment are missing. Back presses and finish are passed on to the attached AbsFragment
 * instances. Later fragments are added or swapped with animations taken from AlContext options.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.io.Serializable;
import java.util.List;

public abstract class AbsActivity extends FragmentActivity {
    /**
     * Keys shared between Launcher, which writes them, and parseIntent, which reads them.
     */
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";

    private int layoutRes;
    private String entryFragment;
    private Bundle passthroughArgs;
    private int themeRes;

    /**
     * The static factory has the same name as the nested class and returns a new builder on each
     * call.
     */
    public static Launcher Launcher(Activity from, Class<? extends AbsActivity> cls) {
        return new Launcher(from, cls);
    }

    /**
     * Hook that subclasses can override; by default it instantiates the class name and expects it
     * to be a Fragment.
     */
    protected Fragment createFragment(String name) {
        return Reflect.newInstance(name, Fragment.class);
    }

    /**
     * The new fragment is stacked on top of the current one without removing it. The back stack
     * entry is named after its class, so Back pops it.
     */
    public final void addFragment(Fragment f) {
        AlContext.Options options = AlContext.options();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        options.startInAnim,
                        options.startOutAnim,
                        options.finishInAnim,
                        options.finishOutAnim);
        transaction.addToBackStack(f.getClass().getName());
        // commitAllowingStateLoss lets the commit happen after the state is saved, at the risk of
        // the change being lost on restore.
        transaction.add(Res.id("m4399_ope_fragment_container"), f).commitAllowingStateLoss();
    }

    /**
     * Calls super.finish directly, so this override's exit animation and fragment notice are
     * skipped. The toast needs the app context.
     */
    protected void finishBroken() {
        if (AlContext.appContext() != null) {
            ActivityExt.toast(Res.string("m4399_error_broken_state"));
        }
        super.finish();
    }

    @Override
    public void finish() {
        super.finish();

        AlContext.Options options = AlContext.options();
        if (options != null) {
            // overridePendingTransition takes effect only when called right after finish, which is
            // why it follows super.finish.
            overridePendingTransition(options.finishInAnim, options.finishOutAnim);
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            // Notify the visible one.
            if (f instanceof AbsFragment && (f.isVisible() || fragments.size() == 1)) {
                AbsFragment fa = (AbsFragment) f;
                fa.onActivityFinish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only visible AbsFragment instances are asked. The first that returns true stops the
        // loop; otherwise the default pops the back stack or finishes.
        for (Fragment f : fragments) {
            if (f instanceof AbsFragment && f.isVisible()) {
                AbsFragment fa = (AbsFragment) f;
                if (fa.onBackPressed()) {
                    // Return now if back event has been consumed.
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view work; a bad intent finishes before setContentView.
        if (!parseIntent()) {
            finishBroken();
            return;
        }

        AlContext.supportLog.v("{0}, {1}", entryFragment, String.valueOf(passthroughArgs));

        final Fragment fragment = createFragment(entryFragment);
        if (fragment == null) {
            finishBroken();
            return;
        }
        // passthroughArgs is null when the intent carries no bundle extra.
        fragment.setArguments(passthroughArgs);

        // The theme is set before setContentView so the layout inflates with it; 0 means keep the
        // current theme.
        if (themeRes != 0) {
            setTheme(themeRes);
        }

        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportActivity(this);
        }

        setContentView(layoutRes);

        // After recreation, the fragment manager restores the earlier fragment, so adding again
        // would duplicate it. The fragment made above is then discarded.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(Res.id("m4399_ope_fragment_container"), fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Replace removes whatever the container holds. Without addToStack, Back cannot bring back the
     * previous fragment.
     */
    public final void replaceFragment(Fragment f, boolean addToStack) {
        AlContext.Options options = AlContext.options();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        options.startInAnim,
                        options.startOutAnim,
                        options.finishInAnim,
                        options.finishOutAnim);
        if (addToStack) {
            transaction.addToBackStack(f.getClass().getName());
        }
        transaction.replace(Res.id("m4399_ope_fragment_container"), f)
                .commitAllowingStateLoss();
    }

    /**
     * Returns false with no app context, no intent, or a missing or empty entry fragment name. The
     * layout and theme fall back to defaults.
     */
    private boolean parseIntent() {
        if (AlContext.appContext() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            layoutRes = intent.getIntExtra(KEY_ACTIVITY_LAYOUT,
                    Res.layout("m4399_ope_support_activity"));
            themeRes = intent.getIntExtra(KEY_ACTIVITY_THEME,
                    AlContext.activityTheme());
            entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
            passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

            return !TextUtils.isEmpty(entryFragment);
        }
        return false;
    }

    /**
     * Builds the launch intent step by step. The argument bundle is attached only in start, so
     * every arg call made before start is included.
     */
    public static final class Launcher {
        private final Activity activity;
        private final Intent intent;
        private Bundle args;

        Launcher(Activity activity, Class<? extends AbsActivity> cls) {
            this.activity = activity;
            this.args = new Bundle();
            this.intent = new Intent(activity, cls);
        }

        public Launcher arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        public Launcher args(Bundle args) {
            // Replaces the bundle as a whole: earlier arg calls are dropped, and later ones write
            // into the bundle passed here.
            this.args = args;
            return this;
        }

        public Launcher fragment(Class<? extends AbsFragment> cls) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, cls.getName());
            return this;
        }

        public Launcher layout(int layoutRes) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layoutRes);
            return this;
        }

        public void start() {
            // With an invalid activity, start does nothing and reports nothing.
            if (AlChecker.isActivityValid(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
                ActivityExt.start(activity, intent);
            }
        }

        public Launcher theme(int themeRes) {
            intent.putExtra(KEY_ACTIVITY_THEME, themeRes);
            return this;
        }

        public Launcher arg(String key, Integer value) {
            args.putInt(key, value);
            return this;
        }

        public Launcher arg(String key, Boolean value) {
            args.putBoolean(key, value);
            return this;
        }

        public Launcher arg(String key, Serializable value) {
            args.putSerializable(key, value);
            return this;
        }
    }
}
