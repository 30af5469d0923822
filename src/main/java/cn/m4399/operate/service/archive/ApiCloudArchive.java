/*
 * Runs cloud-archive calls asynchronously for the game. Each public method submits the matching
 * CloudArchiveService call to a shared cached thread pool. The outcome is posted to the main
 * thread: success to the success listener, and any exception to the failure listener as code 3 or
 * 5. init also starts user-change observation, but only after it succeeds. Any listener may be
 * null, and that outcome is then dropped silently.
 */
package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Archive;
import cn.m4399.operate.ArchiveSnapshot;
import cn.m4399.operate.GameCipherService;
import cn.m4399.operate.UserObserver;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiCloudArchive {
    /**
     * Static, so every instance shares the pool. Threads are created on demand, so concurrent
     * calls are not serialised against each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every success and failure callback runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    public interface OnSuccessHaveDataListener<T> {
        void onSuccess(T data);
    }

    public interface OnFailureListener extends OperateCode {
        void onFailure(int errCode, String errMsg);
    }

    public interface OnUserChangedListener {
        void onUserChanged();
    }

    /**
     * Each instance owns its own service, so the init state belongs to the instance. A second init
     * on the same instance reaches the failure listener as code 5.
     */
    private final CloudArchiveService service = new CloudArchiveService();

    private <T> void postSuccess(final OnSuccessHaveDataListener<T> dataListener, final T data) {
        if (dataListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dataListener.onSuccess(data);
                }
            });
        }
    }

    private void postSuccessEmpty(final OnSuccessNoDataListener dataListener) {
        if (dataListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dataListener.onSuccess();
                }
            });
        }
    }

    private void postFailure(final OnFailureListener errorListener, final int code, final String message) {
        if (errorListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // String concatenation turns a null message into the text "null", so onFailure
                    // never receives a null message.
                    errorListener.onFailure(code, "" + message);
                }
            });
        }
    }

    private void notifyFailure(OnFailureListener errorListener, Exception e) {
        // Failures reported by the server as CloudArchiveResponseFailedException map to 3.
        // Everything else maps to 5, including IOException for network errors, SignatureException,
        // and IllegalStateException for not initialised or not logged in.
        if (errorListener != null) postFailure(errorListener, e instanceof CloudArchiveResponseFailedException ? 3 : 5, e.getMessage());
    }

    private void listenUserChanged(final OnUserChangedListener listener) {
        if (listener != null) {
            // The change is forwarded directly, not through mainHandler, so onUserChanged runs on
            // whatever thread UserObserver calls back on.
            UserObserver.start(new UserObserver.UserListener() {
                @Override
                public void onUserChanged(UserModel user) {
                    listener.onUserChanged();
                }
            });
        }
    }

    public boolean isInited() {
        return service.isInited();
    }

    public void init(final String publicRsaKey,
                     final OnSuccessNoDataListener successListener,
                     final OnFailureListener failureListener,
                     final OnUserChangedListener userChangedListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    service.init(publicRsaKey);
                    postSuccessEmpty(successListener);
                    // Observation starts only after a successful init, and after the success
                    // callback has been queued.
                    listenUserChanged(userChangedListener);
                } catch (Exception e) {
                    GameCipherService.logger.e("cloud archive init failed", e);
                    notifyFailure(failureListener, e);
                }
            }
        });
    }

    public void list(final ArchiveSnapshot snapshot,
                     final OnSuccessHaveDataListener<List<Archive>> successListener,
                     final OnFailureListener failureListener) {
        // Not-initialised and not-logged-in errors are thrown inside the service, so they reach
        // the failure listener rather than the caller.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Archive> result = service.listArchives(snapshot);
                    postSuccess(successListener, result);
                } catch (Exception e) {
                    GameCipherService.logger.e("submit archive failed", e);
                    notifyFailure(failureListener, e);
                }
            }
        });
    }

    public void save(final ArchiveSnapshot snapshot, final Archive archive,
                     final OnSuccessNoDataListener successListener,
                     final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    service.saveArchive(snapshot, archive);
                    postSuccessEmpty(successListener);
                } catch (Exception e) {
                    GameCipherService.logger.e("submit archive failed", e);
                    notifyFailure(failureListener, e);
                }
            }
        });
    }

    public void get(final ArchiveSnapshot snapshot, final int index,
                    final OnSuccessHaveDataListener<Archive> successListener,
                    final OnFailureListener failureListener) {
        // index selects which slot the service fetches. The Archive passed on includes its data,
        // unlike the entries from list.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Archive result = service.getArchive(snapshot, index);
                    postSuccess(successListener, result);
                } catch (Exception e) {
                    GameCipherService.logger.e("get archive failed", e);
                    notifyFailure(failureListener, e);
                }
            }
        });
    }
}
