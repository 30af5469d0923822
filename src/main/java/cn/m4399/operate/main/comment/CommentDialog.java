/*
 * Presents a comment prompt built from a CommentEntity and keeps two per-day counters in
 * SdkPreference, each stored as a "yyyy-MM-dd,count" string: how often the player chose to try
 * again today, and how often the prompt was refused. The constructor installs a shared callback on
 * ProviderHub, which CommentFragment fires after the game box returns; a successful result counts
 * a try and closes the dialog. While shown, the dialog observes ProviderHub and closes on a user
 * change. Closing with a cycle of 0 asks the comment provider to recheck.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends AbsDialog implements AlListener<String>, View.OnClickListener, Observer {
    static final String KEY_EXPERIENCE_AGAIN_TIMES = "key_comment_experience_again_times";
    static final String KEY_NOT_PROMPT_TIMES = "key_comment_not_prompt_times";
    private final CommentEntity entity;

    public CommentDialog(final Activity activity, final CommentEntity entity) {
        super(activity, new Builder()
                .layout(Res.layout("m4399_ope_comment_dialog"))
                .width(Res.dimen("m4399_dialog_width_304")));
        setOwnerActivity(activity);
        this.entity = entity;
        // Replaces whatever callback was installed before, so the most recently created dialog
        // receives the result. A failure only toasts the entity's not-commented text and leaves
        // the dialog open.
        ProviderHub.getInstance().voidCallback = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                boolean success = result.success();
                if (success) {
                    recordExperienceTimes();
                    dismiss();
                }
                ActivityExt.toast(success ? entity.commentSuccess : entity.unComment);
            }
        };
    }

    /**
     * Returns true once today's try count has reached entity.times. With times 3, a stored today,1
     * becomes today,2 and returns false. A stored today,2 becomes today,3, also records a refusal,
     * and returns true. A stored today,3 is left as is and returns true. An empty or older record
     * becomes today,1 and returns false.
     */
    private boolean recordExperienceTimes() {
        String time = SdkPreference.get(KEY_EXPERIENCE_AGAIN_TIMES, "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final String today = dateFormat.format(new Date());
        if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(",");
            if (split[0].equals(today)) {
                int times = Integer.parseInt(split[1]);
                if (times < entity.times) {
                    times++;
                    SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, (today + "," + times));
                    if (times >= entity.times) {
                        recordNotPromptTimes();
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, (today + ",1"));
            }
        } else {
            SdkPreference.set(KEY_EXPERIENCE_AGAIN_TIMES, (today + ",1"));
        }
        return false;
    }

    /**
     * Counts at most one refusal per day and stops counting at entity.totalTimes. With totalTimes
     * 3, a record from an earlier day with count 2 becomes today,3, while a count of 3 is left
     * unchanged.
     */
    private void recordNotPromptTimes() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final String today = dateFormat.format(new Date());
        String time = SdkPreference.get(KEY_NOT_PROMPT_TIMES, "");
        if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(",");
            if (split[0].equals(today)) {
                // 该玩家今天已经拒绝了一次评价游戏，今天就不会再弹出提示框了
            } else {
                int times = Integer.parseInt(split[1]);
                if (times < entity.totalTimes) {
                    SdkPreference.set(KEY_NOT_PROMPT_TIMES, (today + "," + (times + 1)));
                } else {
                    // 累计拒绝次数已达上限，以后都不再提示该游戏的评价了
                }
            }
        } else {
            SdkPreference.set(KEY_NOT_PROMPT_TIMES, (today + ",1"));
        }
    }

    @Override
    public void dismiss() {
        if (entity != null && entity.cycle == 0) {
            // dismiss 后 recheck，根据 State Code 的返回结果判断是否需要继续弹评论
            ProviderHub.getInstance().commentProvider.recheck();
        }
        // Unregistering here stops a later user change from reaching a dialog that is already
        // closed.
        ProviderHub.getInstance().removeObserver(this);
        super.dismiss();
    }

    @Override
    protected void bindContent() {
        // unused.
    }

    @Override
    protected void bindExtras() {
        // Without an entity nothing can be bound, so the dialog reports a broken state and closes
        // at once.
        if (entity == null) {
            ActivityExt.toast(Res.string("m4399_error_broken_state"));
            dismiss();
            return;
        }

        ProviderHub.getInstance().addObserver(this);

        ImageView iv = findViewById(Res.id("m4399_ope_id_iv_close"));
        iv.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        iv.setOnClickListener(this);

        AlignTextView atv = findViewById(Res.id("m4399_ope_id_atv_message"));
        atv.setData(entity.content, Res.color("m4399_ope_color_333333"), 3f, 16);
        // Label clicks in the message come back to onFinished, whose string data is routed through
        // UrlRouter.
        atv.setOnALabelClick(this);

        Button topTv = findViewById(Res.id("m4399_ope_id_btn_top"));
        Button negativeTv = findViewById(Res.id("m4399_ope_id_btn_negative"));
        Button positiveTv = findViewById(Res.id("m4399_ope_id_btn_positive"));

        bindButton(topTv, entity.topButtonEntity.name);
        bindButton(negativeTv, entity.negativeButtonEntity.name);
        bindButton(positiveTv, entity.positiveButtonEntity.name);

        // The divider is shown only when both the negative and the positive button have a name;
        // the top button does not affect it.
        boolean multipleBtnShown =
                (negativeTv.getVisibility() == View.VISIBLE
                        && positiveTv.getVisibility() == View.VISIBLE);
        findViewById(Res.id("m4399_ope_id_line")).setVisibility(
                multipleBtnShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == Res.id("m4399_ope_id_iv_close")) {
            recordExperienceTimes();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_top")) {
            // Opens the game box flow in a translucent activity without closing this dialog; the
            // callback set in the constructor closes it on success.
            AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                    .fragment(CommentFragment.class)
                    .theme(Res.style("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == Res.id("m4399_ope_id_btn_negative")) {
            recordNotPromptTimes();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_positive")) {
            // Dismissing first may already trigger a recheck when cycle is 0. The prompt is
            // scheduled again only while today's try count is below entity.times.
            dismiss();
            if (recordExperienceTimes()) return;
            ProviderHub.getInstance().commentProvider.schedule(entity);
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(ProviderHub.getInstance().getActivity(), this, result.data());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any user model change closes the dialog, and any error raised while closing is ignored.
        if (data instanceof UserModel) {
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    private void bindButton(Button button, String name) {
        if (!TextUtils.isEmpty(name)) {
            // Names are rendered as HTML. A button without a name is hidden and gets no click
            // listener.
            button.setText(Html.fromHtml(name));
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
