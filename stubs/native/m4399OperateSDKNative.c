/*
 * Stand-in for the SDK's native library "m4399OperateSDKNative", which can't be had: SdkInitializer loads it at
 * init and fails init when it is missing. The build compiles this file into target/native, the tests' library
 * path. It holds only what the Java code calls through it (nothing yet: the upgrade's patch merge,
 * TaskMerge.applyPatch, is added by its own issue).
 */
