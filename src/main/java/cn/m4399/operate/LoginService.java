package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * Activities of the exclusive edition (ExclusiveAgent's activity calls land here): they are shown
 * in the game box, and an activity code is checked by the back end.
 */
class LoginService {
    private static final LoginService instance = new LoginService();

    static LoginService getInstance() {
        return instance;
    }

    /**
     * Activities are reachable only while the game box entry is switched on.
     */
    boolean isVisible() {
        // Tied to the game box entry's switch; the install state is not checked here.
        return GameBoxEntry.getInstance().isEnabled();
    }

    /**
     * An activity can be opened now: the entry is on and the game box is installed.
     */
    boolean isShowing() {
        return isVisible() && AlChecker.isGameBoxInstalled();
    }

    void show(Activity activity, String activityId) {
        // Integer.parseInt throws NumberFormatException when activityId is not numeric.
        new GameBoxLauncher().setTraceRes(Res.string("m4399_ope_game_box_from_ea"))
                .forActivityDetail(Integer.parseInt(activityId), "")
                .launchOn(activity);
    }

    void login(String code, String roleId, OpeResultListener listener) {
        // Uses the exclusive-edition code check url.
        checkCode(UrlConstants.DUJIA_ACTIVITY_CODE_CHECK_URL, code, roleId, listener);
    }

    /**
     * Sends the code with the user's params; the listener gets 0 when the back end accepts it,
     * else the back end's code and message.
     */
    static void checkCode(String url, String code, String roleId, final OpeResultListener listener) {
        // The user's state, code and role id are added to the map ProviderHub returns.
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("code", code);
        params.put("role_id", roleId);
        Request.post().api(url).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // 0 needs both a successful request and code 200. A successful answer with another
                // code passes that code, and a failed request passes its own code.
                listener.onResult(result.success() && result.code() == 200 ? 0 : result.code(), result.message());
            }
        });
    }
}
