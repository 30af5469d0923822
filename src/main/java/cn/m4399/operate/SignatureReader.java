/*
 * Returns the raw bytes of the first signing certificate of the calling app's own package. It
 * returns null when pkgName names another package or the lookup fails.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureReader {
    public static byte[] getSignature(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        // This check ignores case, but the later one needs an exact match, so a name that differs
        // only in case returns null.
        if (context.getPackageName().equalsIgnoreCase(pkgName)) {
            PackageInfo pinfo = null;
            try {
                pinfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if (pinfo.packageName.equals(pkgName)) {
                Signature[] signs = pinfo.signatures;
                return signs[0].toByteArray();
            }
        }
        return null;
    }
}
