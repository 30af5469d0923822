package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

/**
 * The gate of the bind-phone pages: a phone is bound only to a logged-in user.
 */
public class BindPhoneHelper {
    /**
     * Tells the listener 0 when the bind page may open, else 3 and why not.
     */
    public static void startBind(OpeResultListener listener) {
        // Checked first, so an invalid user never reaches the bind page; the message says why.
        if (!ProviderHub.getInstance().isUserValid()) {
            listener.onResult(3, Res.getString(Res.string("m4399_ope_user_invalid")));
            return;
        }
        listener.onResult(0, "");
    }
}
