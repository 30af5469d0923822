/*
 * Has no view of its own. On creation it sends an intent asking the game box app to open the
 * game's detail page with the player's credentials, or, if no app can handle it, closes and offers
 * a download. When the game box returns, the result is fed into the shared ProviderHub callback
 * that CommentDialog installs, and the hosting screen is closed.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.TextBuilder;

public class CommentFragment extends OperateFragment {

    private final static String GAME_BOX_MIN_VERSION = "6.7.0.0";

    @Override
    protected int getLayoutId() {
        // Returns 0, and onCreateView returns null, so nothing is inflated.
        return 0;
    }

    @Override
    protected void initViews() {
        // unused
    }

    private void openGameBox() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        ProviderHub h = ProviderHub.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", h.getConfigData().boxInfo.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);

        intent.putExtra("uid", h.getUserModel().uid);
        intent.putExtra("client_id", h.getConfigData().gameInfo.clientId);
        intent.putExtra("access_token", h.getUserModel().accessToken);
        intent.putExtra("device_id", h.deviceId());

        // The trace extra is attached only when the intent can be resolved, just before launching.
        if (AlChecker.isIntentSupported(intent)) {
            intent.putExtra("intent_external_trace", new TextBuilder()
                    .append(getString(Res.string("m4399_ope_comment_trace")))
                    .build());
            AlLog.d("Use GameBox Intent, action=[%s], extra=[%s]",
                    intent.getAction(), intent.getExtras());
            startActivityForResult(intent, 0);
        } else {
            // The screen is closed before the download prompt, and no result reaches the shared
            // callback on this path.
            finishActivity2();
            new GameBoxDownloader().openDownload(h.getActivity(),
                    Res.getString(Res.string("m4399_ope_game_box_down_msg_ask")),
                    false,
                    Res.string("m4399_ope_comment_trace"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (App.compareVersion(App.gameBoxVersionName(), GAME_BOX_MIN_VERSION) >= 0) {
            ProviderHub.getInstance().commentProvider.checkState(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    ProviderHub.getInstance().voidCallback.onFinished(
                            result.success() ? AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            ProviderHub.getInstance().voidCallback.onFinished(AlResult.OK);
        }
        finishActivity2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGameBox();
    }
}
