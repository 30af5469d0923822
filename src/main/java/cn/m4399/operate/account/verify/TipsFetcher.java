/*
 * Posts the given key, added to the shared request parameters, to a label endpoint and passes the
 * response's "tips" string to the callback.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

public class TipsFetcher {

    static void fetchTips(final String key, final AlListener<String> callback) {
        Request.post().api("https://m.4399api.com/openapiv2/label-index.html")
                .body(ProviderHub.getInstance().getParams().chain("key", key))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> t) {
                        // The callback runs only on a successful result whose code is 200. On any
                        // other outcome it is never invoked, so callers get no failure notice.
                        // optString yields an empty string when "tips" is absent.
                        if (t.success() && t.code() == 200) {
                            callback.onFinished(
                                    new AlResult<>(AlResult.OK, t.data().json().optString("tips")));
                        }
                    }
                });
    }
}
