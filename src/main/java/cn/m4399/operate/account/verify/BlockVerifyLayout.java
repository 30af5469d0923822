/*
 * Pairs a BlockContainer puzzle image with a BlockSeekBar, so dragging the bar slides the piece,
 * and reports the drop position and refresh requests through VerifyListener. The constructor sizes
 * the piece from the container width and calibrates the bar to the same units, so seek progress is
 * passed straight to setOffset. The host calls showCaptchaLoading while fetching, setCaptcha with
 * the result, and refreshCaptcha or showSeekSuccess after checking. A refresh button sits
 * alongside and is hidden during a 3-second countdown.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class BlockVerifyLayout extends RelativeLayout implements
        View.OnClickListener, BlockSeekBar.SeekListener {
    private final BlockSeekBar seekBar;
    private final BlockContainer captchaView;
    private final int initialProgress;
    private final View loadingView;
    private final LoadingView refreshProgress;
    private final TextView countdownText;
    private VerifyListener listener;
    /**
     * Ticks once a second showing the whole seconds left, then swaps the countdown text back for
     * the refresh button.
     */
    private final CountDownTimer refreshTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String remaining = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(remaining);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshProgress.setVisibility(VISIBLE);
        }
    };

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop the timer so its callbacks do not touch views after detach.
        refreshTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View root = LayoutInflater.from(getContext()).inflate(
                Res.layout("m4399_ope_verify_block_layout"),
                this
        );

        seekBar = (BlockSeekBar) root.findViewById(Res.id("m4399_seek_captcha_bar"));
        captchaView = (BlockContainer) root.findViewById(Res.id("m4399_seek_captcha_view"));
        loadingView = root.findViewById(Res.id("m4399_seek_captcha_loading_view"));
        refreshProgress = root.findViewById(Res.id("m4399_seek_captcha_refresh_progress"));
        countdownText = root.findViewById(Res.id("m4399_seek_captcha_refresh_countdown"));
        refreshProgress.setOnClickListener(this);

        TipsFetcher.fetchTips("sdk_captcha_captcha", new AlListener<String>() {

            @Override
            public void onFinished(AlResult<String> result) {
                ((TextView) root.findViewById(Res.id("m4399_seek_captcha_title")))
                        .setText(result.data());
            }
        });
        // Example: a container width of 600 gives a 50 px piece; at density 2, dip2px(19) is 38,
        // so the bar starts at progress 12, and setMax(550) makes bar progress run 0 to 550, the
        // scale setOffset receives.
        int moveDistance = captchaView.getW() / 12;
        captchaView.setBlockSize(moveDistance);
        initialProgress = moveDistance - Res.dip2px(19);

        seekBar.setMax(captchaView.getW() - moveDistance);
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        refreshProgress.setVisibility(View.GONE);
        refreshTimer.start();
    }

    public void stopCountdown() {
        refreshTimer.cancel();
        countdownText.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.VISIBLE);
    }

    public void startLoading() {
        refreshProgress.startLoading();
    }

    public void stopLoading() {
        refreshProgress.stopLoading();
    }


    public void showCaptchaLoading() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        // The bar jumps to 0 and stops accepting touch until setCaptcha enables it again.
        seekBar.jumpTo(0);
        seekBar.setTouchable(false);
    }

    @Override
    public void onProgressChanged(int progress) {
        captchaView.setOffset(progress);
    }

    @Override
    public void onPress() {
        // Nothing to do
    }

    @Override
    public void onRelease() {
        int progress = captchaView.getOffset();
        if (listener != null) {
            // The offset is rescaled from container width to a 544-unit range, multiplying before
            // dividing to keep integer precision; offset 300 on a 600 px container reports 272.
            listener.onSlideVerify(progress * 544 / captchaView.getW());
        }
    }

    public void showSeekSuccess() {
        seekBar.showSuccess();
    }

    /**
     * Either path returns the bar to initialProgress. Once the container finishes resetting, the
     * listener gets onRefresh(false), while the refresh button sends onRefresh(true).
     */
    public void refreshCaptcha(boolean animated) {
        if (!animated) {
            seekBar.jumpTo(initialProgress);
        } else {
            seekBar.animateTo(initialProgress);
        }
        captchaView.reset(new BlockContainer.OnResetListener() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    /**
     * Replaces the model's bitmaps in place with copies scaled to the container height, with the
     * background also rounded by 6 dp, then puts the bar back at its start position and allows
     * touch.
     */
    public void setCaptcha(CaptchaModel captcha) {
        loadingView.setVisibility(INVISIBLE);
        captchaView.setVisibility(VISIBLE);
        // Set rounded corners to image.
        captcha.bgImage = AppLog.roundCorners(
                AppLog.scaleToHeight(captcha.bgImage, captchaView.getH()),
                Res.dip2px(6)
        );
        captcha.pieceImage = AppLog.scaleToHeight(captcha.pieceImage, captchaView.getH());
        captchaView.setBlocks(captcha);
        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Res.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) listener.onRefresh(true);
        }
    }

    public interface VerifyListener {
        void onSlideVerify(int progress);

        void onRefresh(boolean overtime);
    }
}
