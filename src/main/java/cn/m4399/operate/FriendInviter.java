/*
 * Posts the game key, the logged-in user's state and the invitee's uid to the invite endpoint. The
 * answer goes to the caller's DataListener through ListenerAdapters.adapt, while a progress dialog
 * covers the activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * Invites a user to be a friend, with a progress dialog on the activity while the request runs.
 */
public class FriendInviter {
    private static final String INVITE_URL = "https://m.4399api.com/openapiv2/friend-invite.html";

    public void invite(Activity activity, String uid, final DataListener<Void> listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("game_key", ProviderHub.getInstance().getConfigData().gameKey);
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("uid", uid);

        // The dialog goes up before the request starts and is dismissed in the callback on success
        // and failure alike.
        final Dialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        final AlListener<JSONModel> result = ListenerAdapters.adapt(listener);
        Request.post()
                .api(INVITE_URL).body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> alResult) {
                        // Dismissing first means the listener runs with the dialog already gone.
                        dialog.dismiss();
                        result.onFinished(alResult);
                    }
                });
    }
}
