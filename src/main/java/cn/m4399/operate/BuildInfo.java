/*
 * Compile-time constants for this build: version code and name, build type, debug flag and package
 * name.
 */
package cn.m4399.operate;

public final class BuildInfo {

    public static final int VERSION_CODE = 8;

    public static final String VERSION_NAME = "1.0.1-SNAPSHOT";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "cn.m4399.fv";
}
