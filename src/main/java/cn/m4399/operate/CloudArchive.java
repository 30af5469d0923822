/*
 * Exposes cloud save slots for the logged-in user and delegates every request to one shared
 * ApiCloudArchive. init registers a user-change callback that replaces the static instance with a
 * fresh one built from the current user model, or with null when nobody is logged in, and then
 * tells the listener. Each instance captures the user's uid, state and level once, at
 * construction, and passes that snapshot with every get, list and save call.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.archive.ApiCloudArchive;

import java.util.List;

public class CloudArchive {

    /**
     * Set only by the user-change callback registered in init; it stays null until a user change
     * has been reported.
     */
    private static CloudArchive instance;
    private static final ApiCloudArchive apiArchive = new ApiCloudArchive();

    private final ArchiveSnapshot userInfo;

    private CloudArchive() {
        final UserModel model = ProviderHub.getInstance().getUserModel();
        userInfo = new ArchiveSnapshot(model.uid, model.state, model.level);
    }

    /**
     * Returns null when not logged in, so either argument passed to onUserChanged can be null.
     */
    private static CloudArchive newIfLoggedIn() {
        return OperateCenter.getInstance().isLogin() ? new CloudArchive() : null;
    }

    /**
     * Retrieve the instance of {@link CloudArchive}.<br>
     * Make sure calling {@link #init(String, InitListener)} before that.
     */
    public static CloudArchive getCloudArchive() {
        // Until a user change has set the instance, each call builds a new object from the current
        // user model and does not store it.
        return instance != null ? instance : new CloudArchive();
    }

    public static boolean isInited() {
        return apiArchive.isInited();
    }

    /**
     * Init cloud archive feature with gameKey.
     */
    public static void init(String gameKey, final InitListener listener) {
        apiArchive.init(gameKey, listener, listener, new ApiCloudArchive.OnUserChangedListener() {
            @Override
            public void onUserChanged() {
                final CloudArchive was = instance;
                instance = newIfLoggedIn();
                // Put this call at last.
                if (listener != null) {
                    listener.onUserChanged(was, instance);
                }
            }
        });
    }

    /**
     * The listener is passed twice, as the success and as the failure callback, because each
     * listener interface extends both.
     */
    public void get(int slot, GetListener listener) {
        apiArchive.get(userInfo, slot, listener, listener);
    }

    public void list(ListListener listener) {
        apiArchive.list(userInfo, listener, listener);
    }

    public void save(Archive archive, SaveListener listener) {
        apiArchive.save(userInfo, archive, listener, listener);
    }

    public interface InitListener extends
            ApiCloudArchive.OnSuccessNoDataListener,
            ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess();

        @Override
        void onFailure(int code, String message);

        void onUserChanged(CloudArchive was, CloudArchive now);
    }

    public interface GetListener
            extends
            ApiCloudArchive.OnSuccessHaveDataListener<Archive>,
            ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess(Archive archive);

        @Override
        void onFailure(int code, String message);
    }

    public interface SaveListener
            extends
            ApiCloudArchive.OnSuccessNoDataListener,
            ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess();

        @Override
        void onFailure(int code, String message);
    }

    public interface ListListener
            extends
            ApiCloudArchive.OnSuccessHaveDataListener<List<Archive>>,
            ApiCloudArchive.OnFailureListener {
        @Override
        void onSuccess(List<Archive> result);

        @Override
        void onFailure(int code, String message);
    }
}
