/*
 * Shows a full-screen web page for binding a phone, lets the page report an outcome through a
 * JavaScript bridge, and hands that outcome to the SDK result listener when the screen is
 * destroyed. The page can store a result with result() alone, or store it and close the screen
 * with onResult(). Portrait is forced while the page is open, and the configured orientation is
 * restored on destroy.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int BIND_PHONE_REQUEST_CODE = 201;

    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_NOT_SET = -2;

    /**
     * Starts at -2 so onDestroy can tell that the page never reported anything.
     */
    private int resultCode = RESULT_NOT_SET;
    private String resultMessage =
            Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind"));

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void result(int result, String message) {
        this.resultCode = result;
        this.resultMessage = message;
    }

    @Override
    public void onDestroy() {
        ProviderHub hub = ProviderHub.getInstance();
        OpeResultListener listener = hub.getResultListener();
        // Codes are remapped: if nothing was reported, the listener gets 1 with the cancel text; a
        // reported 1 or 2 both become 0; any other code, such as 5, passes through unchanged.
        if (resultCode == RESULT_NOT_SET) {
            listener.onResult(RESULT_SUCCESS, resultMessage);
        } else if (resultCode == RESULT_SUCCESS || resultCode == RESULT_FAILED) {
            listener.onResult(0, resultMessage);
        } else {
            listener.onResult(resultCode, resultMessage);
        }
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.addJsInterface(this, "bindPhoneCallback");
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    public void onResult(int result, String message) {
        this.resultCode = result;
        this.resultMessage = message;
        finishActivity2();
    }
}
