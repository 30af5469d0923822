/*
 * Shows an anti-addiction alert whose title, content and remaining-time card may carry a
 * %before_start% placeholder. formatRemaining fills that placeholder with day, hour, minute and
 * second values. Either constructor copies its texts and time values into fields. bindContent
 * turns HTML links in the buttons into routed clickable spans, and bindExtras fills the views and
 * starts countdowns. Every countdown task shares one lazily created TimeMachine. When a task's
 * consumed time reaches its threshold, the machine is released and an anti-check runs; unless
 * login failed, that check dismisses the dialog after an 800 ms delay and restarts the check.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ActionItem;
import cn.m4399.operate.AddictionModel;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Anti-addiction alert dialog
 */
public class AgaDialog extends ActionDialog implements AlListener<String> {

    /**
     * 消息内容
     */
    private final String content;

    /**
     * 确认按钮文字
     */
    private final CharSequence positiveText;
    /**
     * 取消按钮文字
     */
    private final CharSequence negativeText;

    /**
     * 二级详情文案
     */
    private final String detailText;
    /**
     * 二级详情点击事件处理
     */
    private final View.OnClickListener detailClickListener;

    /**
     * May contain %before_start%. It is replaced with the formatted remaining time when bound and
     * again on each countdown tick.
     */
    public String title;
    /**
     * 消息开始前需要通知的文案模板
     */
    public String remainTitleTemplate;
    /**
     * Time template used in the remaining-time description once leftSec drops below thresholdSec
     * and a remind title view was handed to the countdown.
     */
    public String remainContentTemplate;
    /**
     * 消息开始前通知玩家的文案内容，未格式化文案
     */
    public String remainTitle;
    /**
     * Remind title shown when elapsedSec is below thresholdSec. The countdown also swaps it into
     * the remind title when leftSec equals thresholdSec minus one.
     */
    public String remainContent;
    /**
     * 玩游戏时间-剩余时间文案模板
     */
    public String remainTimeTemplate;
    /**
     * 玩游戏时间阈值
     */
    public long thresholdSec;
    /**
     * Seconds handed to each countdown task and formatted into the placeholders. A value of zero
     * or less starts no countdown and hides no remind card.
     */
    public long elapsedSec;
    /**
     * 弹窗背景透明度
     */
    private final float dimAmount;
    /**
     * 玩游戏时间计时器，计算玩游戏时间，剩余时间
     */
    private TimeMachine timeMachine;
    /**
     * 计时器主体，对象引用便于释放
     */
    private TimeMachine.TimeTask timeTask;

    /**
     * Uses the normal dialog width when the content is empty and the big width otherwise. Both
     * buttons come straight from the model with the caller's listeners.
     */
    AgaDialog(Activity activity, ActionItem model,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener onClickNegative,
            DialogInterface.OnClickListener onClickPositive) {
        super(activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_aga_dialog"))
                        .width(TextUtils.isEmpty(model.content)
                                ? Res.dimen("m4399_dialog_width_normal")
                                : Res.dimen("m4399_ope_dialog_width_big"))
                        .negativeButton(model.negativeText(), onClickNegative)
                        .positiveButton(model.positiveText(), onClickPositive));
        // The dialog cannot be closed by tapping outside it, so it closes only through its buttons
        // or the countdown path.
        setCanceledOnTouchOutside(false);
        // The owner activity is what UrlRouter receives in onFinished and in the link spans.
        setOwnerActivity(activity);

        this.negativeText = model.negativeText();
        this.positiveText = model.positiveText();
        this.title = model.title;
        this.content = model.content;
        // A missing detail yields an empty text, which keeps the detail row from being made
        // visible in bindExtras.
        this.detailText = model.detail == null ? "" : model.detail.text;
        this.detailClickListener = detailClickListener;

        this.elapsedSec = model.elapsedSec;
        this.thresholdSec = model.thresholdSec;
        this.remainTitleTemplate = model.remainTitleTemplate;
        this.remainContentTemplate = model.remainContentTemplate;
        this.remainTitle = model.remainTitle;
        this.remainContent = model.remainContent;
        this.remainTimeTemplate = model.remainTimeTemplate;
        this.dimAmount = model.dimAmount;

        // The account is released only when both the remote config allows release and this model
        // requests it.
        if (ProviderHub.getInstance().getConfigData().anti.releaseEnabled && model.release) {
            AccountFacade.releaseAccount();
        }
    }

    /**
     * Re-runs the anti-check for the current user. On a login failure it only shows a toast and
     * the dialog stays open. Otherwise an accepted result first clears the session; the dialog is
     * then dismissed and the anti-check is restarted.
     */
    private void verifyAndDismiss() {
        ProviderHub.getInstance().getAntiCheck().check(ProviderHub.getInstance().getUserModel(), true, false,
                new AlListener<PopupConfig>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig> resp) {
                        if (OauthResults.isLoginFailed(resp)) {
                            ActivityExt.toast(resp.message());
                        } else {
                            if (OauthResults.isAccepted(resp)) {
                                OauthResults.clearSession();
                            }
                            dismiss();
                            ProviderHub.getInstance().getAntiCheck().restart();
                        }
                    }
                });
    }

    /**
     * Requires both the machine and the task. The machine is stopped before the task is removed.
     * Nulling both makes later calls no-ops and lets the next startCountdown create a fresh
     * machine.
     */
    private void releaseTimeMachine() {
        if (null != timeMachine && null != timeTask) {
            timeMachine.stop();
            timeMachine.removeTask(timeTask);
            timeMachine = null;
            timeTask = null;
        }
    }

    @Override
    public void dismiss() {
        // The real dismiss runs 800 ms later, on a Handler bound to the calling thread's looper.
        // The timer is released in the same runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseTimeMachine();
                // Any Throwable from the real dismiss is swallowed, so a late call after the
                // window is gone does not crash.
                try {
                    AgaDialog.super.dismiss();
                } catch (Throwable ignored) {

                }
            }
        }, 800);
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        boolean noNeg = TextUtils.isEmpty(negativeText);
        boolean noPos = TextUtils.isEmpty(positiveText);

        // Only buttons that have text get link handling.
        if (!noNeg) {
            linkifyUrls((TextView) findViewById(Res.id("m4399_id_tv_negative")));
        }
        if (!noPos) {
            linkifyUrls((TextView) findViewById(Res.id("m4399_id_tv_positive")));
        }
    }

    @Override
    protected void bindExtras() {
        View rootView = findViewById(Res.id("m4399_ope_id_fll_aga_parent"));

        boolean noNeg = TextUtils.isEmpty(negativeText);
        boolean noPos = TextUtils.isEmpty(positiveText);
        // With no buttons at all, 20 dp of bottom padding is added to the root.
        if (noNeg && noPos) {
            rootView.setPadding(0, 0, 0, Res.dip2px(20));
        }

        AlignTextView contentView = findViewById(Res.id("m4399_ope_id_atv_title"));
        // The title placeholder is filled using remainTitleTemplate. For example, with elapsedSec
        // 93784 and template "%hour%h%min%m", it becomes "2h3m". replaceAll treats the key as a
        // regex, and "%before_start%" contains no special characters.
        contentView.setData(
                (!TextUtils.isEmpty(title) && title.contains("%before_start%"))
                        ? title.replaceAll("%before_start%", formatRemaining(elapsedSec,
                                remainTitleTemplate))
                        : title,
                Res.color("m4399_ope_color_666666"),
                4, 15);

        // A live countdown is started only for a positive elapsedSec and a title that actually
        // contains the placeholder.
        if (elapsedSec > 0 && !TextUtils.isEmpty(title) && title.contains("%before_start%")) {
            startCountdown(null, contentView, elapsedSec, title, "%before_start%");
        }

        contentView = findViewById(Res.id("m4399_ope_id_atv_content"));
        // The content also formats with remainTitleTemplate, but it first renders with color
        // 888888 and sizes 3 and 12.
        contentView.setData(
                (!TextUtils.isEmpty(content) && content.contains("%before_start%"))
                        ? content.replaceAll("%before_start%", formatRemaining(elapsedSec,
                                remainTitleTemplate))
                        : content,
                Res.color("m4399_ope_color_888888"), 3, 12);

        if (elapsedSec > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            startCountdown(null, contentView, elapsedSec, content, "%before_start%");
        }

        AlignTextView contentView1 = findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView contentView2 = findViewById(Res.id("m4399_ope_id_atv_content"));
        // A label tap in either text view reaches onFinished, which routes the tapped string as a
        // URL.
        contentView1.setOnALabelClick(this);
        contentView2.setOnALabelClick(this);

        // The remind card is filled only when both elapsedSec and thresholdSec are positive.
        if (elapsedSec > 0 && thresholdSec > 0) {
            TextView playRemindTitle = findViewById(Res.id("m4399_ope_id_tv_remaining_title"));
            TextView playRemindDesc = findViewById(Res.id("m4399_ope_id_tv_remaining_time"));
            // Picks remainTitle once elapsed has reached the threshold and remainContent before
            // that. For example, elapsed 600 with threshold 300 gives remainTitle, while elapsed
            // 120 gives remainContent.
            boolean withCountdownEnd = elapsedSec >= thresholdSec;
            String titleText;
            if (withCountdownEnd) {
                titleText = remainTitle;
            } else {
                titleText = remainContent;
            }
            playRemindTitle.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
            playRemindTitle.setText(Html.fromHtml(titleText));

            boolean hasDesc = !TextUtils.isEmpty(remainTimeTemplate);
            playRemindDesc.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
            if (hasDesc) {
                String descText = remainTimeTemplate;
                if (remainTimeTemplate.contains("%before_start%")) {
                    descText = descText.replaceAll("%before_start%",
                            formatRemaining(elapsedSec, remainTitleTemplate));
                }
                playRemindDesc.setText(Html.fromHtml(descText));
                // The title view is passed only when withCountdownEnd holds. That lets ticks swap
                // the title and reformat the description with remainContentTemplate.
                startCountdown(withCountdownEnd ? playRemindTitle : null, playRemindDesc,
                        elapsedSec,
                        remainTimeTemplate, "%before_start%");
            }
            // The whole card is hidden when neither its title nor its description is visible.
            boolean hideRemindCard = playRemindTitle.getVisibility() != View.VISIBLE
                    && playRemindDesc.getVisibility() != View.VISIBLE;
            findViewById(Res.id("m4399_ope_id_ll_remaining")).setVisibility(hideRemindCard ? View.GONE : View.VISIBLE);
        }

        TextView detail = findViewById(Res.id("m4399_ope_id_tv_detail"));
        // Only a non-empty detail text makes the detail row visible and clickable.
        if (!TextUtils.isEmpty(detailText)) {
            detail.setText(detailText);
            View detailLayout = findViewById(Res.id("m4399_ope_id_ll_detail"));
            detailLayout.setVisibility(View.VISIBLE);
            detailLayout.setOnClickListener(detailClickListener);
        }

        applyDimAmount(dimAmount);

        // Shows the floating button for the anti-addiction source. onTouchEvent forwards touches
        // to the same controller.
        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ANTI);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Called when a label in the title or content is tapped. The tapped string is handed to
        // UrlRouter with the owner activity.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The fab controller sees every touch before the dialog handles it.
        ProviderHub.getInstance().getFabController().onTouch(event);
        return super.onTouchEvent(event);
    }

    private void applyDimAmount(float dim) {
        Window win = getWindow();
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        layoutParams.dimAmount = dim; // 0.0f-1.0f
        win.setAttributes(layoutParams);
    }

    /**
     * Copies the view's text and swaps each URLSpan for a ClickableSpan that routes through
     * UrlRouter. Text without URL spans is left untouched.
     */
    private void linkifyUrls(TextView view) {
        CharSequence origin = view.getText();
        SpannableStringBuilder content = new SpannableStringBuilder(origin);
        URLSpan[] maybeUrlSpans = content.getSpans(0, origin.length(), URLSpan.class);
        // A transparent highlight hides the tap flash. LinkMovementMethod is needed for the spans
        // to receive clicks.
        if (maybeUrlSpans.length > 0) {
            for (URLSpan span : maybeUrlSpans) {
                replaceUrlSpan(content, span);
            }
            view.setText(content);
            view.setHighlightColor(Res.getColor(android.R.color.transparent));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            // Removes the view's own click listener, so a tap is handled by the link spans
            // instead.
            view.setOnClickListener(null);
        }
    }

    private void replaceUrlSpan(SpannableStringBuilder content, final URLSpan span) {
        int flags = content.getSpanFlags(span);
        ClickableSpan htmlLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UrlRouter.handleUrl(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 去掉下划线
            }
        };
        // The new span covers the whole text, not the original span's range, so a tap anywhere
        // opens this URL. It keeps the original span's flags.
        content.setSpan(htmlLinkSpan, 0, content.length(), flags);
        content.removeSpan(span);
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds, where hours exclude whole days.
     * For example, 93784 gives d=1, h=2, m=3 and s=4. A template without %day% still shows only
     * h=2, so the day is not folded into the hours.
     */
    private String formatRemaining(long remainingSec, String origin) {
        long d = remainingSec / 86400;
        long h = (remainingSec % 86400) / 3600;
        long m = (remainingSec % 3600) / 60;
        long s = remainingSec % 60;

        // A null or empty template yields an empty string, so the placeholder simply disappears.
        if (TextUtils.isEmpty(origin)) {
            return "";
        }

        // A template with no time tokens is returned unchanged.
        if (!origin.contains("%day%") && !origin.contains("%hour%")
                && !origin.contains("%min%") && !origin.contains("%sec%")) {
            return origin;
        }

        // An empty dList means nothing has been replaced yet, so the first token found works on
        // origin and later tokens work on dList. Numbers are never empty, so this check stays
        // reliable.
        String dList = "";
        if (origin.contains("%day%")) {
            dList = origin.replace("%day%", "" + d);
        }

        if (origin.contains("%hour%")) {
            if (dList.isEmpty()) {
                dList = origin.replace("%hour%", "" + h);
            } else {
                dList = dList.replace("%hour%", "" + h);
            }
        }

        if (origin.contains("%min%")) {
            if (dList.isEmpty()) {
                dList = origin.replace("%min%", "" + m);
            } else {
                dList = dList.replace("%min%", "" + m);
            }
        }

        if (origin.contains("%sec%")) {
            if (dList.isEmpty()) {
                dList = origin.replace("%sec%", "" + s);
            } else {
                dList = dList.replace("%sec%", "" + s);
            }
        }

        return dList;
    }

    /**
     * Builds the dialog from an AddictionModel. It always uses the normal width, and its negative
     * button only cancels. Button texts are parsed as HTML, and the caller supplies the title.
     * Unlike the other constructor, it never releases the account.
     */
    public AgaDialog(Activity activity, AddictionModel anti,
            String title,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener onPositive) {
        super(activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_aga_dialog"))
                        .width(Res.dimen("m4399_dialog_width_normal"))
                        .negativeButton(Html.fromHtml(anti.button1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .positiveButton(Html.fromHtml(anti.button2), onPositive));
        setCanceledOnTouchOutside(false);

        setOwnerActivity(activity);

        this.negativeText = Html.fromHtml(anti.button1);
        this.positiveText = Html.fromHtml(anti.button2);
        this.title = title;
        this.content = anti.tip;
        // Detail text comes from a string resource, and only when the model asks for the detail to
        // be shown.
        this.detailText = !anti.isShowDetail
                ? ""
                : Res.getString(Res.string("m4399_ope_remain_time_check_detail"));
        this.detailClickListener = detailClickListener;
        this.elapsedSec = anti.beforeStart;
        this.thresholdSec = anti.beforeStartCountdown;
        this.remainTitleTemplate = anti.beforeStartFormat;
        this.remainContentTemplate = anti.beforeStartCountdownFormat;
        this.remainTitle = anti.beforeStartTitle;
        this.remainContent = anti.beforeStartCountdownTitle;
        this.remainTimeTemplate = anti.beforeStartText;
        this.dimAmount = anti.transparency;
    }

    /**
     * Creates the shared TimeMachine on first use and adds one task per call. The timeTask field
     * keeps only the latest task, and start is called again on every call.
     */
    private void startCountdown(TextView playRemindTitle, View contentView, long fromSecond,
            final String origin, final String key) {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1L);
        }

        timeTask = new TimeMachine.TimeTask(fromSecond) {

            @Override
            public void onTick(boolean remain, long total, long consume, long offset) {
                AntiManager.LOG.d("AbsoluteConditionTask {0} : Do task when threshold {1} sec "
                        + "reached, now sleepSec: {2} sec", hashCode(), threshold, consume);

                // Once consume reaches the threshold, the timer is released and verification
                // begins. This tick still updates the text below, with leftSec clamped to zero.
                if (consume >= threshold) {
                    // 用户设置的时间点都走到了
                    releaseTimeMachine();
                    verifyAndDismiss();
                }

                // For example, a threshold of 300 with consume of 120 gives 180. A %min% template
                // then shows 3, and negative values are shown as 0.
                long leftSec = threshold - consume;
                // The AlignTextView branch redraws with color 666666 and sizes 4 and 14 on every
                // tick, including for the content view that first used 888888.
                if (contentView instanceof AlignTextView) {
                    AlignTextView alignTextView = (AlignTextView) contentView;
                    if (origin.contains(key)) {
                        alignTextView.setDataAndInvalidate(origin.replaceAll(key,
                                formatRemaining(leftSec < 0 ? 0 : leftSec,
                                        remainTitleTemplate)),
                                Res.color("m4399_ope_color_666666"), 4, 14);
                    }
                } else if (contentView instanceof TextView) {
                    TextView playRemindDesc = (TextView) contentView;
                    if (playRemindTitle != null) {
                        // For example, with thresholdSec 300 the title switches to remainContent
                        // when leftSec is 299.
                        if (leftSec == thresholdSec - 1) {
                            playRemindTitle.setText(remainContent);
                        }

                        // 剩余时间 Desc 中的剩余天、时、分、秒也需要实时变化
                        if (leftSec < thresholdSec) {
                            // Uses remainContentTemplate only while leftSec is below thresholdSec.
                            playRemindDesc.setText(Html.fromHtml(
                                    formatRemaining(leftSec < 0 ? 0 : leftSec, remainContentTemplate)));
                        }
                    } else if (origin.contains(key)) {
                        // Without a title view, the placeholder in the original template is
                        // refilled with remainTitleTemplate.
                        playRemindDesc.setText(Html.fromHtml(origin.replaceAll(key,
                                formatRemaining(leftSec < 0 ? 0 : leftSec, remainTitleTemplate))));
                    }
                }
            }
        };

        // The task must be added before start so the first tick includes it.
        timeMachine.addTask(timeTask);
        timeMachine.start();
    }
}
