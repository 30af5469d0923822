/*
 * Shows prompt bubbles next to the floating ball in a separate window, one at a time, and queues
 * later prompts in pending. show lays out the incoming text, then either displays it at once and
 * starts a five-second AutoHideTimer, or queues it while that timer runs. showAt places the window
 * beside, above or below the ball's last position and size. When the timer ends, the icon is
 * clicked or the close button is used, onIconClick moves on to the next queued prompt or removes
 * the window. Displays and button clicks are reported with the current prompt's title or content
 * and its type.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.provider.ProviderHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球旁弹出的气泡通知窗口。
 */
class FabPopView extends FabView implements ActivityLayoutWatcher.LayoutChangeCallback {
    /**
     * Pairs a queued prompt with the action handlers that are bound when it is shown.
     */
    final class PendingEntry {
        FabBuilders.FabPrompt item;
        FabBuilders.PromptAction options;

        PendingEntry(FabBuilders.FabPrompt item, FabBuilders.PromptAction options) {
            this.item = item;
            this.options = options;
        }
    }

    /**
     * Extra pixels added to the ball size when choosing a side, so a ball within that distance of
     * an edge counts as being at the edge.
     */
    private static final int MARGIN = 5;

    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * First-in, first-out queue: show appends to it and onIconClick takes from index 0.
     */
    private final List<PendingEntry> pending = new ArrayList<>();
    /**
     * Not idle while a prompt is on screen; show checks this, not attached, to choose between
     * displaying and queuing.
     */
    private final AutoHideTimer hideTimer = new AutoHideTimer();

    /**
     * Prompt now on screen; sendEvent reads it and reports nothing while it is null.
     */
    private PendingEntry current;
    private int screenWidth, screenHeight;
    private boolean attached;
    /**
     * Last ball position and size given to showAt, reused to show the next prompt in the same
     * place.
     */
    private int anchorX, anchorY, anchorSize;

    FabPopView(Context context) {
        super(context, builder(context).getStyle());
        layoutParams = ScreenSizeHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> screenSize = ScreenSizeHelper.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
    }

    /**
     * @return 等待显示的通知数量
     */
    int getNextCount() {
        // Counts the queued entries by walking the list, so the result equals the queue length.
        int result = 0;
        for (PendingEntry item : pending) {
            result++;
        }
        return result;
    }

    @Override
    void onIconClick(boolean finishAfterAction) {
        // Runs the parent's handling first; with an empty queue the window is removed, otherwise
        // the head of the queue becomes the prompt on screen.
        super.onIconClick(finishAfterAction);
        if (pending.isEmpty()) {
            dismiss();
        } else {
            // 取出下一条通知
            current = pending.get(0);
            // Sent after current is switched, so event 193 reports the new prompt.
            sendEvent(193);
            pending.remove(0);
            text = current.item;
            // 绑定按钮处理函数
            setListener(current.options);
            // 在原位置显示
            showAt(anchorX, anchorY, anchorSize);
            // 重新开始倒计时
            hideTimer.cancelTimer();
            // The countdown restarts from five seconds for each prompt taken from the queue.
            hideTimer.startTimer();
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // Stores the new size without moving the window; it takes effect at the next showAt.
        screenWidth = w;
        screenHeight = h;
    }

    @Override
    boolean isSingle() {
        // The prompt counts as single when it cannot be cancelled or when nothing waits in the
        // queue.
        return !text.cancelable || !hasNext();
    }

    @Override
    void onLookClick() {
        super.onLookClick();
        sendEvent(194);
    }

    void clearAll() {
        // Clears the text, timer and queue but, unlike dismiss, leaves the window attached.
        this.text = null;
        hideTimer.cancelTimer();
        pending.clear();
    }

    void dismiss() {
        this.text = null;
        hideTimer.cancelTimer();
        pending.clear();
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.LOG.e("remove pop view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    void onCloseClick(boolean finishAfterAction) {
        // Reports event 195 for the current prompt. Closing a prompt that cannot be cancelled just
        // moves on to the next one; closing a cancelable one first removes every queued prompt
        // that cannot be cancelled.
        super.onCloseClick(finishAfterAction);
        sendEvent(195);
        if (!text.cancelable) {
            onIconClick(false);
        } else {
            // 移除等待队列中不可取消的通知
            Iterator<PendingEntry> iterator = pending.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().item.cancelable) {
                    iterator.remove();
                }
            }
            onIconClick(false);
        }
    }

    @Override
    boolean hasNext() {
        return getNextCount() > 0;
    }

    /**
     * 计算气泡相对主按钮的方向，避免超出屏幕
     *
     * @param x 主按钮左上角坐标 X
     * @param y 主按钮左上角坐标 Y
     * @param s 主按钮大小（含边距）
     * @return 气泡所在方向。
     */
    private int calcSide(int x, int y, int s) {
        // The top band comes first, then the bottom band, then the right edge; anything else,
        // including the left edge, gives side 1. E.g. height 1920 and s 125: y 100 gives 3, y 1800
        // gives 4.
        int side;

        if (y <= s) {
            side = 3;
        } else if (y >= (screenHeight - s)) {
            side = 4;
        } else if (x >= (screenWidth - s)) {
            side = 2;
        } else {
            side = 1;
        }
        return side;
    }

    void showAt(int x, int y, int s) {
        // Nothing is placed until show has set text.
        if (null == text) {
            return;
        }

        int notchRight = 0;
        // 横屏且有刘海时的水平偏移
        if (NotchAdapter.getNotchHeight() != 0 && !OperateCenter.getInstance().getConfig().isPortrait()) {
            notchRight = NotchAdapter.getStatusBarHeight(ProviderHub.getInstance().getActivity());
        }

        anchorX = x;
        anchorY = y;
        anchorSize = s;

        // The style's minWidth is taken as the bubble width for all the placement maths below.
        int size = style.dimens.minWidth;

        // The margin-padded size is used only to choose the side; the offsets below use the plain
        // s.
        int side = calcSide(anchorX, anchorY, anchorSize + MARGIN);
        if (side == 2) {
            // 气泡在主按钮左侧，垂直居中
            layout.setOffset(0.5f, 0.5f);
            // Side 2: the bubble sits to the left of the ball, centred on the ball vertically.
            layoutParams.x = anchorX - size;
            layoutParams.y = anchorY + s / 2 - measureHeight() / 2;
        } else if (side == 1) {
            // 气泡在主按钮右侧，垂直居中
            layout.setOffset(0.5f, 0.5f);
            layoutParams.x = anchorX + s;
            layoutParams.y = anchorY + s / 2 - measureHeight() / 2;
        } else if (side == 3) {
            // 气泡在主按钮下方
            int axisX = anchorX + s / 2;
            int bottom = anchorY + s;
            // Near the left edge the bubble is pinned left, and the arrow offset is the axis's
            // share of the width, never below 1.5 arrow sizes. E.g. size 400, arrow 20: axis 100
            // gives 0.25, axis 20 gives 30/400 = 0.075.
            if (axisX < notchRight + size / 2) {
                // 靠近左边缘，箭头左偏，且不小于 edgeMargin * 3 / 2
                float ratio = axisX - notchRight < style.dimens.arrowSize * 3f / 2f
                    ? style.dimens.arrowSize * 3f / 2f / size
                    : (axisX - notchRight) * 1f / size;
                layout.setOffset(ratio, 0.0f);
                layoutParams.x = 0;
                layoutParams.y = bottom;
            } else if (axisX > (screenWidth - size / 2)) {
                // 靠近右边缘，箭头右偏
                float ratio = 1 - (screenWidth - axisX) * 1f / size;
                // Near the right edge the bubble is flush right, and the arrow sits where the axis
                // falls; e.g. width 1080, size 400, axis 1000 gives 1 - 80/400 = 0.8.
                layout.setOffset(ratio, ratio);
                layoutParams.x = screenWidth - size;
                layoutParams.y = bottom;
            } else {
                layout.setOffset(0.5f, 0.5f);
                layoutParams.x = axisX - size / 2;
                layoutParams.y = bottom;
            }
        } else {
            // 气泡在主按钮上方
            int axisX = anchorX + s / 2;
            // The same three cases above the ball, with the bubble's top at anchorY minus its
            // measured height.
            if (axisX < notchRight + size / 2) {
                // 靠近左边缘，箭头左偏，且不小于 edgeMargin * 3 / 2
                float ratio = axisX - notchRight < style.dimens.arrowSize * 3f / 2f
                    ? style.dimens.arrowSize * 3f / 2f / size
                    : (axisX - notchRight) * 1f / size;
                layout.setOffset(ratio, 0.0f);
                layoutParams.x = 0;
                layoutParams.y = anchorY - measureHeight();
            } else if (axisX > (screenWidth - size / 2)) {
                // 靠近右边缘，箭头右偏
                float ratio = 1 - (screenWidth - axisX) * 1f / size;
                layout.setOffset(ratio, ratio);
                layoutParams.x = screenWidth - size;
                layoutParams.y = anchorY - measureHeight();
            } else {
                layout.setOffset(0.5f, 0.5f);
                layoutParams.x = axisX - size / 2;
                layoutParams.y = anchorY - measureHeight();
            }
        }

        layout.setSide(side, style.dimens.arrowSize);
        // Pushes x right of the notch inset, which also moves the left-pinned cases from 0 to
        // notchRight.
        if (layoutParams.x < notchRight) {
            layoutParams.x = notchRight;
        }

        requestLayout();
        // The first call adds the window; later calls only update its layout.
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void show(FabBuilders.FabPrompt prompt, FabBuilders.PromptAction options) {
        if (null == prompt) {
            return;
        }

        // Title and body layout are worked out again for the incoming prompt, even when it is only
        // queued.
        PendingEntry oneMore = new PendingEntry(prompt, options);

        // 重新计算文案和布局样式
        setTitlePaint();
        layoutTitle(prompt, style.dimens);
        setBodyPaint();
        layoutText(prompt, paint, style.dimens);

        // An idle timer means nothing is on screen, so the prompt shows at once and is reported as
        // event 193; otherwise it waits in the queue for onIconClick.
        if (hideTimer.isIdle()) {
            // 绑定按钮处理函数
            setListener(options);
            // 直接显示新的通知
            text = prompt;
            hideTimer.startTimer();

            current = oneMore;

            sendEvent(193);
        } else {
            // 正在展示时，加入等待队列
            pending.add(oneMore);
        }
    }

    /**
     * 上报日志事件。
     *
     * @param eventId 事件 Id
     */
    private void sendEvent(int eventId) {
        String extend = null;
        try {
            // Returns without reporting when no prompt is current; if building the JSON fails, the
            // event is still reported with extend null. fab_title falls back to the content when
            // the title is empty.
            if (current == null) {
                return;
            }
            extend = new JSONObject().put("fab_title", TextUtils.isEmpty(current.item.title) ? current.item.content : current.item.title)
                .put("fab_type", current.item.tip).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ClickEventReporter.reportEventWithExtend(eventId, extend);
    }

    /**
     * Five-second countdown whose one-second ticks do nothing; idle records whether it is running.
     */
    private class AutoHideTimer extends CountDownTimer {
        private boolean idle = true;

        AutoHideTimer() {
            super(5 * 1000, 1000);
        }

        void startTimer() {
            idle = false;
            start();
        }

        void cancelTimer() {
            idle = true;
            cancel();
        }

        boolean isIdle() {
            return idle;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Marked idle before moving on; onIconClick sets it busy again when a queued prompt
            // follows, or removes the bubble when the queue is empty.
            idle = true;
            FabPopView.this.onIconClick(false);
        }
    }
}
