/*
 * Chooses where the SDK's implementation comes from and delivers it as a DLLImplApk through an
 * AlProgress callback. Builtin uses classes compiled into the SDK. Internal reads the bundled
 * descriptor, extracts the bundled apk and loads it with DllLoader. External checks for and
 * downloads a remote apk first. When a step of Internal or External fails, the callback still
 * receives AlResult.OK carrying loadBuiltinImpl's result. The name passed to setImplInfo therefore
 * records which strategy actually served. Builtin and Internal finish before load returns;
 * External finishes inside DllChecker's callbacks.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.security.Sign;

public enum LoadStrategy {
    /**
     * Use the implementation bundled with the sdk itself.
     */
    Builtin {
        @Override
        void load(Context context, AlProgress<DLLImplApk> progress) {
            progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
        }
    },
    /**
     * Search the implementation apk from local assets of the operate sdk.
     */
    Internal {
        @Override
        void load(Context context, AlProgress<DLLImplApk> progress) {
            // Each load gets a fresh trackId. loadBuiltinImpl creates its own id, so a fallback
            // runs under a different one.
            final String trackId = createTrackId();
            final DllDescriptor descriptor = DllAssets.readDescriptor(context);
            DLL.LOGGER.v("Internal DLL: read descriptor json {0}", descriptor);
            // null covers an unreadable or incomplete descriptor as well as a missing or empty apk
            // asset.
            if (null == descriptor) {
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }

            final boolean exported = DllAssets.extractImplApk(context, descriptor.implApk,
                    descriptor.workspace);
            DLL.LOGGER.v("Internal DLL: extract assets {0}", descriptor);
            if (!exported) {
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                return;
            }

            // Loading the apk and constructing the entry object share one catch of Throwable, so a
            // failure in either, including linkage errors, falls back to the built-in
            // implementation.
            try {
                final DLLImplApk apk = DllLoader.loadApkImpl(context, descriptor);
                final Object implObject = DllLoader.newImplObject(apk.getClassLoader(),
                        descriptor.getImplClassName());
                // this.name() is "Internal", recorded together with the bundled version and
                // trackId.
                apk.setImplInfo(this.name(), descriptor.versionName, descriptor.versionCode,
                        trackId, implObject);

                DLL.LOGGER.v("Internal DLL: create implementation success");
                progress.onFinished(new AlResult<>(AlResult.OK, apk));
            } catch (Throwable e) {
                DLL.LOGGER.e("Internal DLL: create implementation apk failed", e);
                progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
            }
        }
    },
    /**
     * Search the implementation apk from remote of the operate sdk.
     */
    External {
        @Override
        void load(final Context context, final AlProgress<DLLImplApk> progress) {
            final String trackId = createTrackId();
            DllChecker.checkExternalDll(trackId, new AlProgress<DllDescriptor>() {
                @Override
                public void onFinished(AlResult<DllDescriptor> result) {
                    // Any unsuccessful result from DllChecker, whether from the check or the
                    // download, falls back to the built-in implementation.
                    if (!result.success()) {
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }

                    // The cast matches the data DllChecker builds on success, which is an
                    // ExternalDescriptor.
                    final DllChecker.ExternalDescriptor descriptor = (DllChecker.ExternalDescriptor) result.data();
                    final DLLTrack loadTrack = DLLTrack.startLoadApk(trackId).putDescriptor(descriptor)
                            .param("implApk", descriptor.getImplApkPath());
                    final DLLImplApk apk;
                    // Apk loading and object creation are tracked as separate DLLTrack stages.
                    // Each stage ends with OK, or with BAD and the exception message.
                    try {
                        apk = DllLoader.loadApkImpl(context, descriptor);
                        loadTrack.end(new AlResult<>(AlResult.OK));
                    } catch (Throwable e) {
                        DLL.LOGGER.e("External DLL: loadApk implementation apk failed", e);
                        loadTrack.end(new AlResult<>(AlResult.BAD, e.getMessage()));
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                        return;
                    }

                    final DLLTrack createTrack = DLLTrack.startCreateObject(trackId)
                            .putDescriptor(descriptor);
                    try {

                        final Object implObject = DllLoader.newImplObject(apk.getClassLoader(),
                                descriptor.getImplClassName());
                        // name() resolves to the enclosing constant, "External", because this
                        // callback is created inside its body.
                        apk.setImplInfo(name(), descriptor.versionName,
                                descriptor.versionCode, trackId, implObject);
                        createTrack.param("implObject", implObject.getClass().getName())
                                .end(new AlResult<>(AlResult.OK));

                        progress.onFinished(new AlResult<>(AlResult.OK, apk));
                    } catch (Throwable e) {
                        DLL.LOGGER.e(
                                "External DLL: create external implementation " + "object failed",
                                e
                        );
                        createTrack.end(new AlResult<>(AlResult.BAD, e.getMessage()));
                        progress.onFinished(new AlResult<>(AlResult.OK, loadBuiltinImpl(context)));
                    }
                }
            });
        }
    };

    /**
     * MD5 of the user id joined with the current time in milliseconds. Two loads for the same user
     * in the same millisecond therefore share an id.
     */
    protected String createTrackId() {
        final String uid = ProviderHub.getInstance().getUid();
        return Sign.md5(uid + System.currentTimeMillis());
    }

    /**
     * Gets the singleton DLLImplApk via supply(context) and instantiates the built-in descriptor's
     * class, cn.m4399.operate.main.QuitGame, through DllLoader. Any Throwable is logged and null
     * is returned, and the strategies pass that null on as AlResult.OK data.
     */
    protected DLLImplApk loadBuiltinImpl(Context context) {
        final String trackId = createTrackId();
        final DllDescriptor descriptor = DllDescriptor.createBuiltinDescriptor();
        final DLLImplApk apk = DLLImplApk.singleton().supply(context);
        try {
            final Object implObject = DllLoader.newImplObject(apk.getClassLoader(),
                    descriptor.getImplClassName());
            // Builtin.name() is named explicitly so the record says Builtin even when Internal or
            // External falls back here.
            apk.setImplInfo(Builtin.name(), descriptor.versionName, descriptor.versionCode, trackId,
                    implObject);
            return apk;
        } catch (Throwable e) {
            DLL.LOGGER.e("create builtin implementation object failed", e);
        }

        return null;
    }

    /**
     * Every constant must end by calling progress.onFinished. Builtin and Internal do so before
     * returning; External does so later, from DllChecker's callbacks.
     */
    abstract void load(Context context, AlProgress<DLLImplApk> progress);
}
