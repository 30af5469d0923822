/*
 * Asks a remote service whether an external implementation is available and, when it is, downloads
 * it before reporting back. checkExternalDll posts the provider's common parameters plus the sdk
 * name, interface class and the built-in version code to match. It parses the reply into an
 * ExternalDescriptor, and on success starts a DllDownloader on a new thread. The caller's progress
 * hears back only after that download finishes; on a failed check it gets the check failure with
 * no data. Each stage is recorded through DLLTrack under the caller's trackId.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Check the external dll version.
 */
class DllChecker {

    private static final String CHECK_URL = "https://dll.sdk-api.example/dll-check.html";

    public static void checkExternalDll(final String trackId, final AlProgress<DllDescriptor> progress) {
        DLL.LOGGER.v("check external dll version");
        // Three entries are chained onto the provider's parameter map. toMatch 616 is the same
        // versionCode that DllDescriptor.createBuiltinDescriptor sets.
        final ChainedMap<String, String> params = ProviderHub.getInstance().getParams();
        params.chain("sdk", "operate")
                .chain("interfaceClass", IOperate.class.getName())
                .chain("toMatch", String.valueOf(616));

        final Request request =
                Request.post()
                        .api(CHECK_URL)
                        .loggable(DLL.LOGGER)
                        .body(params);

        request.execute(ExternalDescriptor.class, new AlListener<ExternalDescriptor>() {
            @Override
            public void onFinished(AlResult<ExternalDescriptor> result) {
                // The check track is opened only once the response callback runs, and records the
                // request URL with the outcome.
                final DLLTrack track = DLLTrack.startCheck(trackId)
                        .param("url", request.url());

                if (result.success()) {
                    final ExternalDescriptor descriptor = result.data();

                    track.putDescriptor(descriptor).end(result);

                    final DLLTrack downloadTrack = DLLTrack.startDownload(trackId)
                            .putDescriptor(descriptor);

                    DLL.LOGGER.v("parse external dll version: {0}", descriptor);
                    // start to download dll
                    new Thread(new DllDownloader(descriptor, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            DLL.LOGGER.v("download external dll: {0}", result);

                            // The download result is wrapped together with the descriptor.
                            // LoadStrategy.External checks success before it casts and loads the
                            // descriptor.
                            progress.onFinished(new AlResult<>(result, descriptor));

                            downloadTrack.end(result);
                        }
                    })).start();
                } else {
                    track.end(result);
                    progress.onFinished(new AlResult<DllDescriptor>(result));
                }
            }
        });
    }

    /**
     * Remote descriptor. isSuccess requires HTTP 200, a JSON code of 200 and a non-empty result.
     * parse also reads artUrl, the link that DllDownloader fetches.
     */
    static class ExternalDescriptor extends DllDescriptor implements ResponseModel {
        String artUrl;

        @Override
        public boolean isSuccess(int statusCode, JSONObject jsonObject) {
            return statusCode == 200
                    && new JSONLint().same(200, "code")
                    .notEmpty("result")
                    .on(jsonObject);
        }

        @Override
        public void parse(JSONObject json) {
            sdk = json.optString("sdk");
            versionName = json.optString("versionName");
            versionCode = json.optInt("versionCode");
            createdAt = json.optString("createdAt");
            implApk = json.optString("implApk");
            implPkg = json.optString("implPkg");
            implClass = json.optString("implClass");
            artSize = json.optLong("artSize");
            artMd5 = json.optString("artMd5");
            artUrl = json.optString("artUrl");
            // Places the download under dll/external, separate from the bundled apk extracted into
            // dll/internal.
            workspace = "external";
        }

        @Override
        public String toString() {
            return "DescriptorExt{" +
                    "createdAt='" + createdAt + '\'' +
                    ", artUrl='" + artUrl + '\'' +
                    ", artSize=" + artSize +
                    "} " + super.toString();
        }
    }
}
