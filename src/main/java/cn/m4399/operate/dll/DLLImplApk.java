/*
 * Single process-wide record of the loaded implementation APK. supply fills the runtime pieces
 * (package name, class loader, assets and resources) and reapplies the slide transitions.
 * setImplInfo records mode, version, track id and the entry object. DllActivity, getLayoutInflator
 * and getTheme read these so host screens inflate layouts and load classes from the
 * implementation. Mode stays "--" until setImplInfo runs, so isExternalMode is false before then.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.IntentLauncher;

/**
 * DLL implementation APK(DLL 的实现APK)
 */
public final class DLLImplApk {
    /**
     * Created eagerly at class load, so the dialog styles below are resolved at that point.
     */
    private static final DLLImplApk INSTANCE = new DLLImplApk();

    private DLLProvider provider;

    private String mode = "--";
    private String trackId;
    private String versionName;
    private int versionCode;

    private AssetManager assets;
    private Resources resources;

    private String pkgName;
    private ClassLoader classLoader;
    private Object implObject;

    private final int dialogTransition;
    private final int dialogTheme;

    private DLLImplApk() {
        this.dialogTransition = Res.style("OpeApi.Anim.Slide");
        this.dialogTheme = Res.style("OpeApi.Theme.Dialog.Base");
    }

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Independent of supply: it fills only the identity fields and the entry object and leaves
     * resources untouched.
     */
    public void setImplInfo(String mode, String name, int code, String trackId, Object implObject) {
        this.mode = mode;
        this.versionName = name;
        this.versionCode = code;
        this.trackId = trackId;
        this.implObject = implObject;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Version code as text, with an s suffix for snapshot names. Code 120 with name "2.1-SNAPSHOT"
     * gives "120s"; otherwise the result is "120".
     */
    public String getVersionSymbol() {
        String symbol = String.valueOf(this.versionCode);
        if (this.versionName != null && this.versionName.contains("SNAPSHOT")) {
            symbol = this.versionCode + "s";
        }

        return symbol;
    }

    public AssetManager getAssets() {
        return assets;
    }

    public Resources getResources() {
        return resources;
    }

    public String getPkgName() {
        return pkgName;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setProvider(DLLProvider provider) {
        this.provider = provider;
    }

    public DLLProvider getProvider() {
        return provider;
    }

    /**
     * Class.cast returns null while no object is set and throws ClassCastException when the object
     * is of another type.
     */
    public <T> T getImplObject(Class<T> type) {
        return type.cast(implObject);
    }

    /**
     * Exact, case-sensitive match on the mode recorded by setImplInfo.
     */
    public boolean isExternalMode() {
        return "External".equals(mode);
    }

    public int getDialogTransition() {
        return dialogTransition;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }

    /**
     * Each call wraps the activity's base context in a fresh ThemeContext whose assets and
     * resources are the implementation's, so inflated layouts resolve against them.
     */
    public LayoutInflater getLayoutInflator(Activity activity) {
        ThemeContext context = new ThemeContext();
        context.attachBase(activity);
        return LayoutInflater.from(context);
    }

    /**
     * Both supply overloads set the same four fields, reapply the transitions and return this for
     * chaining.
     */
    public DLLImplApk supply(Context implContext) {
        this.pkgName = implContext.getPackageName();
        this.classLoader = implContext.getClassLoader();
        this.assets = implContext.getAssets();
        this.resources = implContext.getResources();

        this.applyTransitions();
        return this;
    }

    public DLLImplApk supply(String pkgName, ClassLoader classLoader, AssetManager assets,
                      Resources resources) {
        this.pkgName = pkgName;
        this.classLoader = classLoader;
        this.assets = assets;
        this.resources = resources;

        this.applyTransitions();
        return this;
    }

    @Override
    public String toString() {
        return "DLLImplApk{" +
                "mMode='" + mode + '\'' +
                ", mAssets=" + assets.getClass().getName() +
                ", mResources=" + resources.getClass().getName() +
                ", mPkgName='" + pkgName + '\'' +
                ", mClassLoader=" + classLoader.getClass().getName() +
                ", mImplObject=" + implObject +
                ", mDialogTransition=" + dialogTransition +
                ", mDialogTheme=" + dialogTheme +
                '}';
    }

    /**
     * Builds a theme on the implementation's resources and copies the attributes of the given base
     * theme into it.
     */
    public Resources.Theme getTheme(Resources.Theme base) {
        Resources.Theme theme = resources.newTheme();
        theme.setTo(base);
        return theme;
    }

    /**
     * Registers the four slide animations with IntentLauncher in the order passed: in from right,
     * out to left, in from left, out to right.
     */
    private void applyTransitions() {
        IntentLauncher.transition(Res.anim("m4399_ope_support_slide_in_right"),
                Res.anim("m4399_ope_support_slide_out_left"),
                Res.anim("m4399_ope_support_slide_in_left"),
                Res.anim("m4399_ope_support_slide_out_right"));
    }

    /**
     * Inner class, so getAssets and getResources read the outer fields live and return whatever
     * supply last set.
     */
    private class ThemeContext extends ContextThemeWrapper {
        void attachBase(Activity client) {
            // ContextWrapper accepts a base context only once, so attaching is skipped when one is
            // already set.
            if (getBaseContext() == null) {
                attachBaseContext(client.getBaseContext());
            }
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }

        @Override
        public Resources getResources() {
            return resources;
        }
    }
}
