/*
 * Stand-in for the SDK's native library "m4399OperateSDKNative", which can't be had: SdkInitializer loads it at
 * init and fails init when it is missing. The build compiles this file into target/native, the tests' library
 * path. It holds only what the Java code calls through it: the upgrade's patch merge, TaskMerge.applyPatch, which
 * hands the work on to Debian's xdelta3 (an xdelta3 patch applied to the installed APK gives the new APK).
 */
#include <jni.h>
#include <sys/wait.h>
#include <unistd.h>

/* int TaskMerge.applyPatch(String patchPath, String sourcePath, String destPath): 0 on success. */
JNIEXPORT jint JNICALL Java_cn_m4399_operate_main_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass type,
        jstring patchPath, jstring sourcePath, jstring destPath) {
    const char *patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *source = (*env)->GetStringUTFChars(env, sourcePath, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        /* -f: the Java side has already made an empty file at destPath. */
        execlp("xdelta3", "xdelta3", "-d", "-f", "-s", source, patch, dest, (char *) NULL);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid) {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    (*env)->ReleaseStringUTFChars(env, sourcePath, source);
    (*env)->ReleaseStringUTFChars(env, destPath, dest);
    return status;
}
