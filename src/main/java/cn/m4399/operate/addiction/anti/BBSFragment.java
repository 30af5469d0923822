/*
 * Adds a JavaScript bridge named "operateSDK" to a full-screen web page. The page can call getUser
 * to read the current user's uid, access token and the game's client id as a JSON string.
 */
package cn.m4399.operate.addiction.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge is added before super.onViewCreated runs, so it is present before the
        // superclass continues its setup.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    private static class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            // Reads the current user from ProviderHub on each call from the page, so the page
            // always gets the latest login.
            UserModel user = ProviderHub.getInstance().getUserModel();
            String userInfo;
            try {
                userInfo = new JSONStringer()
                        .object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(
                                ProviderHub.getInstance().getConfigData().gameInfo.clientId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON error the page receives an empty string instead of an object.
                userInfo = "";
            }
            return userInfo;
        }
    }
}
