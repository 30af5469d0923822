/*
 * Activity base that, once onCreate has run, serves assets, resources, class loader and theme from
 * the loaded implementation APK, so its fragments and layouts come from there. Fragments are
 * created by class name through that loader.
 */
package cn.m4399.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DllActivity extends AbsActivity {
    // onCreate 之后改用 DLL 实现 APK 的资源和类加载器
    private boolean pluginLoaded;

    @Override
    protected Fragment createFragment(String name) {
        // Loads the class with the implementation's loader and calls its first declared
        // constructor with no arguments, made accessible so non-public constructors work. Any
        // reflective failure is printed and yields null.
        try {
            Constructor[] cons = pluginApk().getClassLoader().loadClass(name)
                    .getDeclaredConstructors();
            cons[0].setAccessible(true);
            return (Fragment) cons[0].newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DLLImplApk pluginApk() {
        return DLLImplApk.singleton();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The flag is set after super.onCreate, so the base setup still uses the host's own assets
        // and resources.
        pluginLoaded = true;
    }

    @Override
    public AssetManager getAssets() {
        return pluginLoaded ? pluginApk().getAssets() : super.getAssets();
    }

    @Override
    public Resources getResources() {
        return pluginLoaded ? pluginApk().getResources() : super.getResources();
    }

    @Override
    public ClassLoader getClassLoader() {
        return pluginLoaded ? pluginApk().getClassLoader() : super.getClassLoader();
    }

    @Override
    public Resources.Theme getTheme() {
        // The host theme is copied onto a theme built from the implementation's resources.
        return pluginLoaded ? pluginApk().getTheme(super.getTheme()) : super.getTheme();
    }
}
