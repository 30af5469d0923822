/*
 * Reads the SDK's bundled implementation descriptor from the app assets and copies the apk it
 * names into a per-workspace folder under the dll directory. readDescriptor parses the JSON asset
 * through the nested descriptor type. It returns null whenever the JSON is invalid, lacks a
 * required key, or the named apk asset cannot be opened or is empty. extractImplApk is then called
 * with that descriptor's implApk and workspace. Both methods print I/O failures instead of
 * throwing them, and report only through their return value.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class DllAssets {

    private static final String DESCRIPTOR_FILE = "dll_version.json";
    private static final int BUFFER_SIZE = 32 * 1024;

    public static DllDescriptor readDescriptor(Context context) {
        InputStream input = null;
        ByteArrayOutputStream baos = null;
        try {
            final AssetManager am = context.getAssets();

            input = am.open(DESCRIPTOR_FILE);
            baos = new ByteArrayOutputStream();

            final byte[] buffer = new byte[BUFFER_SIZE];
            int pageSize;
            while (0 < (pageSize = input.read(buffer))) {
                baos.write(buffer, 0, pageSize);
            }

            baos.flush();

            // The bytes are decoded with the platform default charset and trimmed before JSON
            // parsing.
            final JSONObject json = new JSONObject(baos.toString().trim());
            final InternalDescriptor descriptor = new InternalDescriptor();
            // The asset has no HTTP status, so a fixed 200 is passed. The check only requires
            // implApk, implPkg and implClass to be non-empty, so a descriptor missing any of them
            // yields null.
            if (!descriptor.isSuccess(200, json)) {
                return null;
            }

            descriptor.parse(json);

            // Opening the named apk doubles as an existence check. A missing asset throws
            // IOException, which is caught below, and an asset reporting zero available bytes also
            // returns null.
            final InputStream implStream = am.open(descriptor.implApk);
            if (0 >= implStream.available()) {
                return null;
            }

            return descriptor;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(input);
            SdkIO.close(baos);
        }

        return null;
    }

    /**
     * Returns true only if the target file exists and is non-empty after copying. For example,
     * space "internal" and implApk "impl.apk" write to the dll directory's internal/impl.apk. Copy
     * errors are printed, not thrown, so the result rests on the final file check.
     */
    public static boolean extractImplApk(Context context, String implApk, String space) {
        final File dir = new File(new File(DllLoader.getDllDir()), space);
        SdkFileIO.mkdirsIfNeed(dir);

        // Remove the existed apk.
        final File implApkFile = new File(dir, implApk);
        // Any earlier copy is deleted first so the stream below writes a fresh file. The delete
        // result is only logged.
        if (implApkFile.exists()) {
            final boolean removed = implApkFile.delete();
            DLL.LOGGER.v("[DLL] remove existing impl apk success: %s", removed);
        }

        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            final AssetManager am = context.getAssets();

            input = am.open(implApk);
            output = new BufferedOutputStream(new FileOutputStream(implApkFile));

            // Extract assets.
            int pageSize;
            final byte[] page = new byte[BUFFER_SIZE];
            while (0 < (pageSize = input.read(page))) {
                output.write(page, 0, pageSize);
            }

            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(input);
            SdkIO.close(output);
        }

        // check existence and validity
        return implApkFile.exists() && 0 < implApkFile.length();
    }

    /**
     * Descriptor read from the bundled JSON asset. It always uses the "internal" workspace, so the
     * extracted apk and DllLoader's output for it stay apart from a downloaded one.
     */
    private static class InternalDescriptor extends DllDescriptor implements
            ResponseModel {
        @Override
        public boolean isSuccess(int statusCode, JSONObject jsonObject) {
            return new JSONLint().notEmpty("implApk")
                    .notEmpty("implPkg").notEmpty("implClass")
                    .on(jsonObject);
        }

        @Override
        public void parse(JSONObject json) {
            // The asset names this field "name", while the remote descriptor uses "sdk". Keys that
            // are absent fall back to optString's empty string or optInt/optLong's 0.
            sdk = json.optString("name");
            versionName = json.optString("versionName");
            versionCode = json.optInt("versionCode");
            createdAt = json.optString("createdAt");
            implPkg = json.optString("implPkg");
            implClass = json.optString("implClass");
            implApk = json.optString("implApk");
            artMd5 = json.optString("argMd5");
            artSize = json.optLong("artSize");
            // With this value, getImplApkPath and DllLoader resolve paths under dll/internal, the
            // same folder extractImplApk writes to.
            workspace = "internal";
        }

        @Override
        public String toString() {
            return "DescriptorIn{" +
                    "sdk='" + sdk + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    ", createdAt='" + createdAt + '\'' +
                    ", artMd5='" + artMd5 + '\'' +
                    ", artSize=" + artSize +
                    ", implApk='" + implApk + '\'' +
                    ", implPkg='" + implPkg + '\'' +
                    ", implClass='" + implClass + '\'' +
                    ", workspace='" + workspace + '\'' +
                    '}';
        }
    }
}
