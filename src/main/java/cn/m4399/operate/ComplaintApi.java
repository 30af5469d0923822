/*
 * Wraps two network calls for the complaint channel. The first is a GET whose query carries the
 * configured game key and the current user's state. The second is a POST that adds state and type
 * to ProviderHub's common parameters to fetch a game URL. Both read the user state through the
 * ProviderHub singleton, so a user model must be available there before either call.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * 投诉通道
 */
public class ComplaintApi {
    public static final String GAME_URL = "https://m.platform.example/openapiv2/game-geturl.html";
    public static final String COMPLAINT_LIST = "complaintList";
    private static final String COMPLAINT_URL_FORMAT =
            "https://m.platform.example/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";


    public void fetchComplaint(final AlListener<JSONModel> listener) {
        // The pipe is percent-encoded after formatting, so any '|' in the game key or the state
        // becomes %7C. Every other character is left as it is.
        Request.get()
                .api(String.format(COMPLAINT_URL_FORMAT,
                        OperateCenter.getInstance().getConfig().getGameKey(),
                        getProvider().getUserModel().state).replace("|", "%7C"))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Success needs both a successful result and code 200. Any other outcome
                        // reaches the caller as a new AlResult built from AlResult.BAD, so the
                        // original code and message are dropped.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(result);
                        } else {
                            listener.onFinished(new AlResult<JSONModel>(AlResult.BAD));
                        }
                    }
                });
    }

    public void fetchGameUrl(String type, AlListener<JSONModel> listener) {
        // Starts from the provider's common parameters and adds state and type, replacing any
        // entries already stored under those keys.
        Map<String, String> parameters = ProviderHub.getInstance().getParams();
        parameters.put("state", getProvider().getUserModel().state);
        parameters.put("type", type);

        Request.post()
                .api(GAME_URL)
                .body(parameters)
                .execute(JSONModel.class, listener);
    }

    private ProviderHub getProvider() {
        return ProviderHub.getInstance();
    }
}
