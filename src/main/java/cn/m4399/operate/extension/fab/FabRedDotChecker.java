/*
 * Asks the server whether the red dot should show for the current user, and reduces the answer to
 * OK or BAD for the caller's listener.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

class FabRedDotChecker {
    private static final String REDDOT_URL = "https://api.example/openapiv2/game-reddot.html";

    void checkRedDot(final AlListener<Void> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        // The uid is put into the map returned by getParams before it is posted as the body.
        params.put("uid", ProviderHub.getInstance().getUserModel().uid);
        Request.post().api(REDDOT_URL)
            .loggable(FabController.LOG)
            .body(params)
            .execute(JSONModel.class, new AlListener<JSONModel>() {
                @Override
                public void onFinished(AlResult<JSONModel> result) {
                    // OK only when the request succeeded with code 200 and the JSON result field
                    // is true; a missing field counts as false.
                    if (result.success() && result.code() == 200
                        && result.data().json().optBoolean("result", false)) {
                        listener.onFinished(AlResult.OK);
                    } else {
                        listener.onFinished(AlResult.BAD);
                    }
                }
            });
    }
}
