package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Fetches the prompt that the operators set for the ball: time (its key), title, content, url and
 * enterUc (open the url in the user center).
 */
class CustomPromptApi {
    private static final String PROMPT_URL = "https://api.example/openapiv2/game-prompt.html";

    /**
     * The listener gets either the server result or AlResult.BAD. It never sees a failed or
     * non-200 result as such.
     */
    void fetch(final AlListener<JSONModel> listener) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        // The current user's uid and state are added to the shared request params.
        params.put("uid", ProviderHub.getInstance().getUserModel().uid);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        Request.post().api(PROMPT_URL)
                .loggable(FabController.LOG)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only code 200 carries a prompt; anything else becomes AlResult.BAD.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(result);
                        } else {
                            listener.onFinished(new AlResult<JSONModel>(AlResult.BAD));
                        }
                    }
                });
    }
}
