/*
 * Starts and tracks the implementation APK. The load strategy is a LoadStrategy constant name kept
 * in PublicSetting, defaulting to External. initOperate runs that strategy only when no IOperate
 * object is registered yet. After a successful load it attaches a DLLProviderImpl and posts a
 * loaded event on XBus. onInvokeStart and onInvokeEnd wrap API calls in a DLLTrack, which is
 * reported only in External mode.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.main.DLLProviderImpl;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.xbus.XBus;

public class DLL {
    private static final String KEY_STRATEGY = "key_dll_strategy";

    /**
     * Package-visible so DLLTrack logs its report requests through the same logger.
     */
    static JULLogger LOGGER = JUL.getLogger("DLL");

    private static void loadWithStrategy(Context context, AlProgress<DLLImplApk> progress) {
        String strategy = PublicSetting.get(KEY_STRATEGY, LoadStrategy.External.name());
        LOGGER.v("Use strategy {0}", strategy);

        // The stored name must match a LoadStrategy constant exactly.
        LoadStrategy.valueOf(strategy).load(context, progress);
    }

    public static void initOperate(final Activity act) {
        final long start = System.currentTimeMillis();
        LOGGER.v("----------- init Operate DLL ------------");

        DLLImplApk apk = DLLImplApk.singleton();
        if (apk.getImplObject(IOperate.class) == null) {
            loadWithStrategy(act, new AlProgress<DLLImplApk>() {
                @Override
                public void onFinished(AlResult<DLLImplApk> result) {
                    LOGGER.v("[DLL] DLL init consumed: {0}(ms), result: {1}",
                            System.currentTimeMillis() - start,
                            result);
                    if (result.success()) {
                        // The provider is attached before the event is posted, so subscribers
                        // already see it.
                        result.data().setProvider(new DLLProviderImpl());
                        XBus.singleton().post(DLLEvent.loaded());
                    }
                }
            });
        } else {
            LOGGER.v("+++++++++++ Operate DLL had initialized already +++++++++++");
        }
    }

    public static void onInvokeEnd(DLLTrack track, final AlResult<?> result) {
        DLLImplApk impl = DLLImplApk.singleton();
        if (impl.isExternalMode()) {
            track.end(result);
        }
    }

    public static void onInvokeEnd(DLLTrack track, String api, Throwable error) {
        LOGGER.e("invoke api method ''{0}'' error", api);
        LOGGER.e(error.getMessage(), error);
        // An error becomes a failed result with code 3 and the exception message.
        onInvokeEnd(track, new AlResult<String>(3, false,
                error.getMessage()));
    }

    public static DLLTrack onInvokeStart(String api) {
        return DLLTrack.startInvokeApi(DLLImplApk.singleton().getTrackId()).param("func", api);
    }

    /**
     * True only when the stored strategy name is exactly Builtin; when nothing is stored, the
     * default External gives false.
     */
    public static boolean prefBuiltinImpl() {
        return LoadStrategy.Builtin.name().equals(
                PublicSetting.get(KEY_STRATEGY, LoadStrategy.External.name()));
    }
}
