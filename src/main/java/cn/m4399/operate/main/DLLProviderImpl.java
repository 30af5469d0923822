/*
 * Exposes SDK state to a DLLProvider consumer. Each method reads live data from the ProviderHub
 * singleton on every call: the stat config, request params, anti-cheat controller or user model.
 * useIntent turns a JSON description into an ActionLauncher action and runs it on the given
 * activity.
 */
package cn.m4399.operate.main;

import android.app.Activity;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.dll.DLLProvider;
import cn.m4399.operate.dll.DLLUser;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import java.util.HashMap;

import org.json.JSONObject;

public class DLLProviderImpl implements DLLProvider {

    @Override
    public String clickStatisticsUrl() {
        return ProviderHub.getInstance().getConfigData().statConfig.clickUrl;
    }

    @Override
    public void destroyAntiController() {
        ProviderHub.getInstance().getAntiCheck().restart();
    }

    @Override
    public HashMap<String, String> devBody() {
        return ProviderHub.getInstance().getParams();
    }

    @Override
    public void useIntent(Activity activity, JSONObject jsonObject) {
        ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
        actionModel.parse(jsonObject);

        ActionLauncher.runAction(activity, actionModel);
    }

    @Override
    public DLLUser user() {
        UserModel model = ProviderHub.getInstance().getUserModel();

        // Copies only uid, state and level into a new DLLUser, so the other UserModel fields are
        // not exposed to the caller.
        DLLUser user = new DLLUser();
        user.uid = model.uid;
        user.state = model.state;
        user.level = model.level;

        return user;
    }
}
