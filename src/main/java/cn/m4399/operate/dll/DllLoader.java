package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class DllLoader {

    private static final String DLL_DIR_NAME = "dll";
    private static final String JNI_LIBS_DIR_NAME = "jniLibs";

    /**
     * This is the app's files directory plus dll, and it relies on AlContext already holding the
     * application context.
     */
    static String getDllDir() {
        return AlContext.appContext().getFileStreamPath(DLL_DIR_NAME).getAbsolutePath();
    }

    /**
     * Create an apk with the implementation codes and resources.
     *
     * @param context    - the protocol {@link Context}
     * @param descriptor - the descriptor of impl apk.
     * @return the implementation apk.
     * @throws IllegalAccessException    when load assets or init DexClassLoader.
     * @throws InstantiationException    when load assets or init DexClassLoader.
     * @throws NoSuchMethodException     when add assets.
     * @throws InvocationTargetException when add assets.
     * @throws SecurityException         when add assets.
     */
    public static DLLImplApk loadApkImpl(Context context, DllDescriptor descriptor)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, SecurityException {
        // Builds Resources over the impl apk alone and a DexClassLoader whose parent is the host
        // loader. Through parent-first delegation, classes present in both resolve to the host
        // copy.
        final String apkPath = descriptor.getImplApkPath();
        final String workspace = descriptor.workspace;
        final String dllDir = getDllDir();
        final String jniLibsDir = SdkFileIO.join(dllDir, workspace, JNI_LIBS_DIR_NAME);

        // The native library directory is created before it is handed to the loader as its library
        // search path.
        SdkFileIO.mkdirsIfNeed(jniLibsDir);

        final AssetManager assets;
        // Load impl assets
        assets = AssetManager.class.newInstance();
        assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, apkPath);
        final Resources hostRes = context.getResources();
        final Resources res = new Resources(assets, hostRes.getDisplayMetrics(),
                hostRes.getConfiguration());

        File implApkFile = new File(apkPath);
        // Mark the impl apk read-only on API 34 and above.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean ret = implApkFile.setReadOnly();
            DLL.LOGGER.v("set impl apk readonly: {0}", ret);
        }
        // load impl classes
        final DexClassLoader dexLoader = new DexClassLoader(apkPath,
                SdkFileIO.join(dllDir, workspace),
                jniLibsDir,
                context.getClassLoader());

        return DLLImplApk.singleton().supply(descriptor.implPkg, dexLoader, assets, res);
    }

    public static Object newImplObject(ClassLoader loader,
                                       String fullImplClassName) throws ClassNotFoundException,
            InvocationTargetException, IllegalAccessException, InstantiationException {
        // Create an instance with the first declared constructor.
        final Class<?> implType = loader.loadClass(fullImplClassName);
        // getDeclaredConstructors gives no ordering guarantee, so the impl class needs exactly one
        // constructor, and it must take no arguments.
        final Constructor<?> ctor = implType.getDeclaredConstructors()[0];
        ctor.setAccessible(true);

        return ctor.newInstance();
    }
}
