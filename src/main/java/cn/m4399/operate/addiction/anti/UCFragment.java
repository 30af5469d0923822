/*
 * Adds a JavaScript bridge named "clientNegotiation" to a full-screen web page. The page can call
 * getClient to read a JSON description of the device and SDK: the platform, device model, OS
 * release, SDK name and version, and the game's client id, with foreign users flagged as
 * supported.
 */
package cn.m4399.operate.addiction.anti;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.ProviderHub;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge is registered before super.onViewCreated runs.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    private static class Negotiation {
        @JavascriptInterface
        public String getClient() {
            // Builds a new JSON string on each call, so the SDK version and client id reflect the
            // state at call time.
            JSONStringer client = new JSONStringer();
            try {
                String user = client
                        .object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(ProviderHub.getVersion())
                        .key("appId").value(
                                ProviderHub.getInstance().getConfigData().gameInfo.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
                return user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns an empty JSON object after a JSON error, so the page still receives valid
            // JSON.
            return "{}";
        }
    }
}
