package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * In bz test mode, asks the department api whether the user is whitelisted for virtual recharge.
 * Outside that mode nobody is.
 */
class VirtualRechargeChecker {
    private boolean whiteListed;

    boolean isWhiteListed() {
        return whiteListed;
    }

    /**
     * The listener fails only when the check itself fails; a user off the list recharges as usual.
     */
    void checkWhiteList(final AlListener<Boolean> listener) {
        // Cleared first, so a failed or still running check never leaves an earlier yes in place.
        whiteListed = false;
        PayConfig config = PayManager.getInstance().getSession();
        // With no session or with test mode off, the answer is false at once, as a success and
        // without a request.
        if (config == null || !config.bzTestSwitched) {
            listener.onFinished(new AlResult<>(AlResult.OK, false));
            return;
        }

        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("ac", "whitelist");
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("uid", ProviderHub.getInstance().getUserModel().uid);
        params.put("game_union", config.gameUnion);
        Request.post().api(config.departmentApi).loggable(PayManager.LOG).body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            // Only stat "success" counts as listed; any other reply is a
                            // successful check that says no.
                            whiteListed = "success".equals(result.data().json().optString("stat"));
                            listener.onFinished(new AlResult<>(AlResult.OK, whiteListed));
                        } else {
                            // A failed request passes its code and message on, and whiteListed
                            // stays false.
                            listener.onFinished(new AlResult<Boolean>(result));
                        }
                    }
                });
    }
}
