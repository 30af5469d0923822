/*
 * Decides when to show the comment prompt. checkState asks the server whether the player's state
 * already counts as commented; when it does not, requestComment fetches the prompt settings.
 * checkAndShow shows the dialog at once, while checkComment filters by the refusal and try records
 * and hands the entity to schedule, which runs a timer and checks state again before showing.
 * dialogShown, pendingEntity and the timer are shared across these paths and CommentDialog's
 * recheck, and observing ProviderHub lets a user change cancel the timer.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {
    // Constants
    private static final String COMMENT_URL = "https://api.example/openapiv2/comment.html";
    private static final String COMMENT_CHECK_URL = "https://api.example/openapiv2/comment-check.html";

    /**
     * Set when a dialog is opened through checkAndShow and cleared by recheck. While it is set,
     * checkComment stores its entity but does not schedule it.
     */
    private boolean dialogShown;
    private TimeMachine timeMachine;
    private TimeMachine.TimeTask timerTask;
    /**
     * Entity awaiting display. recheck reschedules it, and it is cleared once the timer fires.
     */
    private CommentEntity pendingEntity;

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserModel) {
            // Cancel comment when user model changes.
            cancel();
        }
    }

    /**
     * The observer is removed on every call, while the timer is torn down only when both timer
     * fields are set; a second call only removes the observer again.
     */
    void cancel() {
        ProviderHub.getInstance().removeObserver(this);
        if (timeMachine == null || timerTask == null) {
            return;
        }
        timeMachine.stop();
        timeMachine.removeTask(timerTask);
        timeMachine = null;
        timerTask = null;
    }

    // 今天已拒绝过，或累计拒绝次数已达上限时不再提示
    private boolean isPromptLimited(CommentEntity entity) {
        // With totalTimes 3, a record from an earlier day with count 2 does not limit, count 3
        // does, and any record dated today limits regardless of count.
        String time = SdkPreference.get(CommentDialog.KEY_NOT_PROMPT_TIMES, "");
        if (!TextUtils.isEmpty(time)) {
            // split 对应数组里的 [0]：最近一次拒绝的日期，[1]：累计拒绝的次数
            String[] split = time.split(",");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            final String today = dateFormat.format(new Date());
            final boolean promptLimited =
                    split[0].equals(today) || (Integer.parseInt(split[1]) >= entity.totalTimes);
            return promptLimited;
        }
        return false;
    }

    public void checkAndShow(final Activity activity) {
        // Every callback path dismisses this progress dialog, including when the user is no longer
        // valid.
        final ProgressDialog dialog = ProgressDialog
                .show(activity, Res.string("m4399_ope_loading"));
        checkState(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // State not matched, just try to show the dialog.
                if (!result.success()) {
                    // This path sends type 1 and applies no refusal or try limits.
                    requestComment("1", new AlListener<CommentEntity>() {
                        @Override
                        public void onFinished(AlResult<CommentEntity> result) {
                            dialog.dismiss();
                            if (!ProviderHub.getInstance().getUserModel().isValid()) {
                                return;
                            }
                            if (result.success()) {
                                // Cancelling any pending timer first keeps a scheduled prompt from
                                // appearing on top of this one; dialogShown then holds off
                                // checkComment.
                                cancel();
                                dialogShown = true;
                                new CommentDialog(activity, result.data()).show();
                            } else {
                                ActivityExt.toast(result.message());
                            }
                        }
                    });
                } else {
                    dialog.dismiss();
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    public void checkComment() {
        // The automatic check is skipped entirely when the comment feature is disabled in the
        // config, and unlike checkAndShow it sends type 2.
        if (!ProviderHub.getInstance().getConfigData().comment.enabled) {
            return;
        }

        checkState(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    return;
                }

                // state not matched, request comment info.
                requestComment("2", new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> result) {
                        if (!ProviderHub.getInstance().getUserModel().isValid()) {
                            return;
                        }
                        if (result.success()) {
                            CommentEntity entity = result.data();
                            // 检查拒绝提示的记录，受限则不再提示
                            if (isPromptLimited(entity)) {
                                return;
                            }

                            // 检查今天是否需要再弹出
                            if (isExperienceLimited(entity)) {
                                return;
                            }

                            // The entity is kept even when a dialog is already shown, so a later
                            // recheck can schedule it.
                            pendingEntity = entity;
                            if (!dialogShown) {
                                schedule(entity);
                            }
                        }
                    }
                });
            }
        });
    }

    // 按 cycle 延后弹出评论框
    void schedule(final CommentEntity entity) {
        // Cancelling first leaves at most one timer task, and observing ProviderHub lets a user
        // change cancel it.
        cancel();
        ProviderHub.getInstance().addObserver(this);
        pendingEntity = entity;
        // TimeMachine is given 1 and the task is given entity.cycle. The dialog opens once current
        // reaches the task's threshold, and only if the state check still reports "not
        // commented".
        timeMachine = new TimeMachine(1);
        timerTask = new TimeMachine.TimeTask(entity.cycle) {
            @Override
            public void onTick(boolean isCycle,
                               long schedulePeriod,
                               long current, long taskTime) {
                if (!ProviderHub.getInstance().getUserModel().isValid()) {
                    // Cancel comment when user logged out.
                    cancel();
                }
                // The timer is cancelled before the asynchronous state check, and the dialog is
                // shown only if that check still fails. pendingEntity is cleared right away,
                // before the check answers.
                if (current >= threshold) {
                    cancel();

                    // 把状态再判断一下
                    checkState(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                return;
                            }
                            new CommentDialog(ProviderHub.getInstance().getActivity(), entity)
                                    .show();
                        }
                    });

                    pendingEntity = null;
                }
            }
        };
        timeMachine.addTask(timerTask);
        timeMachine.start();
    }

    private boolean isExperienceLimited(CommentEntity entity) {
        // A null entity is never limited, which lets recheck fall through when nothing is pending.
        if (entity == null) {
            return false;
        }
        // Unlike the refusal check, both conditions must hold. With times 3, today,3 limits,
        // today,2 does not, and a count from an earlier day never does.
        String time = SdkPreference.get(CommentDialog.KEY_EXPERIENCE_AGAIN_TIMES, "");
        if (!TextUtils.isEmpty(time)) {
            // split 对应数组里的 [0]：日期，[1]：当天再次体验的次数
            String[] split = time.split(",");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            final String today = dateFormat.format(new Date());
            final boolean experienceLimited =
                    split[0].equals(today) && (Integer.parseInt(split[1]) >= entity.times);
            return experienceLimited;
        }
        return false;
    }

    void recheck() {
        // When today's try limit is reached, nothing is rescheduled and dialogShown is left
        // unchanged.
        if (isExperienceLimited(pendingEntity)) {
            return;
        }

        if (pendingEntity != null) {
            checkState(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // state not matched, to schedule.
                    if (!result.success()) {
                        schedule(pendingEntity);
                    }
                }
            });
        }
        // Cleared before the asynchronous check answers, so a checkComment result arriving
        // meanwhile can schedule again.
        dialogShown = false;
    }

    void checkState(final AlListener<Void> listener) {
        // Adds the player's state to the map from getParams before posting.
        Map params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);

        Request.post().api(COMMENT_CHECK_URL).body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A completed request forwards the JSON code, result flag and message. A
                        // failed request gives AlResult.BAD, the same value CommentFragment sends
                        // for an unsuccessful check.
                        if (result.success()) {
                            JSONObject json = result.data().json();
                            int code = json.optInt("code");
                            boolean success = json.optBoolean("result");
                            String message = json.optString("message");

                            listener.onFinished(new AlResult<>(code, success, message));
                        } else {
                            listener.onFinished(AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * Posts the state and the given type; the response is read as a CommentEntity and the result
     * is passed to the listener unchanged.
     */
    private void requestComment(String type, final AlListener<CommentEntity> listener) {
        Map params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("type", type);

        Request.post().api(COMMENT_URL).body(params)
                .execute(CommentEntity.class, new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> result) {
                        listener.onFinished(result);
                    }
                });
    }
}
