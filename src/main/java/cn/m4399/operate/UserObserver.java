/*
 * Notifies a listener on the main thread whenever the logged-in user's uid changes. start
 * registers an observer on ProviderHub that forwards every UserModel update. If someone is already
 * logged in, it also reports the current user at once. Each start adds another observer that is
 * never removed.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class UserObserver {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public interface UserListener {
        void onUserChanged(UserModel userModel);
    }

    private final UserListener listener;
    /**
     * Starts as the empty string, so the first non-empty uid, or a null one, counts as a change.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");

    private UserObserver(final UserListener listener) {
        this.listener = listener;
    }

    public static void start(final UserListener listener) {
        new UserObserver(listener).register();
    }

    private void dispatchUser(final UserModel user) {
        final String uid = user.uid;
        // getAndSet swaps in the new uid atomically and returns the previous one, so each change
        // fires once. For example, after "a", another "a" is skipped and "b" fires.
        if (!TextUtils.equals(uid, lastUid.getAndSet(uid))) {
            // uid 变化时在主线程回调
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserChanged(user);
                }
            });
        }
    }

    private void register() {
        // 添加观察者
        ProviderHub.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof UserModel) {
                    UserModel userModel = (UserModel) data;
                    dispatchUser(userModel);
                }
            }
        });

        // The observer is added before this immediate dispatch. If an update for the same uid
        // arrives too, lastUid suppresses the duplicate.
        if (OperateCenter.getInstance().isLogin()) {
            // 如果已登录就立即回调
            dispatchUser(ProviderHub.getInstance().getUserModel());
        }
    }
}
