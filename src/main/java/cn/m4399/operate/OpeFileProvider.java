package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's file provider, declared in the manifest under "package.operate.FileProvider"
 * (PackageChecker looks it up by this name).
 */
public class OpeFileProvider extends FileProvider {
}
