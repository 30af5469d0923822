package com.example.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example game's activity: it does the game's part of the SDK and no more. It sets its config with its own game
 * key, inits the SDK when it is created, and its login and shop buttons call the SDK; each listener prints what the
 * SDK returned.
 */
public class GameActivity extends Activity {
    /**
     * The same key goes into the union plug-in's params in StartExample, so both ways in init the
     * same game.
     */
    static final String GAME_KEY = "130001";

    /**
     * What the SDK told the game, one line per answer, in order.
     */
    final List<String> told = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateConfig config = new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .build();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(config);
        print("SDK " + OperateCenter.getVersion() + ", game key " + GAME_KEY);
        center.init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean ok, User user) {
                tell("init: ok=" + ok + ", user " + describe(user));
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) {
                tell("switch account: success=" + success + ", user " + describe(user));
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                tell("logout: from the user centre=" + fromUserCenter);
            }
        });
    }

    /**
     * The login button.
     */
    public void login() {
        OperateCenter.getInstance().login(this, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
                tell("login: success=" + success + ", code " + code + ", user " + describe(user)
                        + "; logged in=" + OperateCenter.getInstance().isLogin());
            }
        });
    }

    /**
     * The shop: 6 yuan for 60 gems, marked with the game's own order number.
     */
    public void recharge() {
        // 6 is the price in yuan, then come the game's own order number and the item name shown.
        OperateCenter.getInstance().recharge(this, 6, "example-order-1", "60钻石",
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean finished, int state, String message) {
                        tell("recharge: finished=" + finished + ", state " + state + ", \"" + message + "\"");
                    }
                });
    }

    private static String describe(User user) {
        // A null user, or a null or empty uid, prints none, and the name fields are then not read.
        return user == null || user.getUid() == null || user.getUid().isEmpty() ? "none"
                : user.getUid() + " (" + user.getName() + ", " + user.getNick() + ")";
    }

    private void tell(String line) {
        // Every answer goes through here, so told's size counts answers; the test waits for sizes
        // 1, 2 and 3 (init, login, recharge). The copy-on-write list lets another thread read told
        // while listeners add to it.
        told.add(line);
        print(line);
    }

    static void print(String line) {
        System.out.println("[example game] " + line);
    }
}
