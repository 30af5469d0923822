/*
 * Holds the metadata that locates an implementation apk and its entry class, shared by the
 * built-in, bundled and downloaded variants. An apk path resolves as the dll directory, then
 * workspace, then implApk. The class to instantiate is implPkg and implClass joined by a dot.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.support.persist.SdkFileIO;

class DllDescriptor {
    String sdk;
    String versionName;
    int versionCode;
    String createdAt;
    String artMd5;
    long artSize;
    String implApk;
    String implPkg;
    protected String implClass;
    String workspace;

    /**
     * Describes the implementation compiled into the SDK. Only the version and the QuitGame class
     * name, split into package and simple name, are set; implApk and workspace stay unset.
     */
    static DllDescriptor createBuiltinDescriptor() {
        final DllDescriptor descriptor = new DllDescriptor();
        descriptor.sdk = "operate";
        descriptor.versionName = "3.15.1";
        descriptor.versionCode = 616;
        descriptor.implClass = QuitGame.class.getSimpleName();

        final String realImplClass = QuitGame.class.getName();
        // lastIndexOf finds where the simple name starts, and one more character is dropped for
        // the dot. For cn.m4399.operate.main.QuitGame the index is 23, so implPkg becomes
        // substring(0, 22), cn.m4399.operate.main.
        final int dotIndex = realImplClass.lastIndexOf(descriptor.implClass);
        descriptor.implPkg = realImplClass.substring(0, dotIndex - 1);

        return descriptor;
    }

    String getImplApkPath() {
        return SdkFileIO.join(DllLoader.getDllDir(), workspace, implApk);
    }

    String getImplClassName() {
        return implPkg + "." + implClass;
    }

    @Override
    public String toString() {
        return "Descriptor{" +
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
                ", implApkAbsPath='" + getImplApkPath() + '\'' +
                '}';
    }
}
