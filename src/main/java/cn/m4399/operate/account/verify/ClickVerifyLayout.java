/*
 * Hosts a tap-to-select captcha: ClickVerifyView collects tap coordinates, and this layout
 * forwards them to ClickListener while a text bar shows the prompt, success or failure. It starts
 * in the loading state. The host calls setCaptcha with an image and prompt, then showSuccess or
 * showFailure after checking, and resetCaptcha before the next load. A refresh button, hidden
 * during a 3-second countdown, sends onRefresh(true).
 */
package cn.m4399.operate.account.verify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout
        implements View.OnClickListener, ClickVerifyView.ViewListener {

    private static final String EMPTY_TEXT = "";
    private final View loadingView;
    private final LoadingView refreshProgress;
    private final ClickVerifyView captchaView;
    private final TextView countdownText;
    private final TextView barText;
    private ClickListener listener;
    /**
     * Shows the whole seconds left each tick, then brings back the refresh button; startCountdown
     * and stopCountdown toggle the same two views.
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

    @SuppressWarnings("unused")
    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps the timer from updating views after detach.
        refreshTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @SuppressLint("SetTextI18n")
    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View root = LayoutInflater.from(getContext())
                .inflate(Res.layout("m4399_ope_verify_click_layout"), this);
        loadingView = root.findViewById(Res.id("m4399_click_captcha_loading_view"));
        refreshProgress = root.findViewById(Res.id("m4399_seek_captcha_refresh_progress"));
        captchaView = root.findViewById(Res.id("m4399_click_captcha_view"));
        countdownText = root.findViewById(Res.id("m4399_seek_captcha_refresh_countdown"));
        barText = root.findViewById(Res.id("m4399_click_captcha_bar"));
        captchaView.setListener(this);
        refreshProgress.setOnClickListener(this);

        TipsFetcher.fetchTips("sdk_captcha_captcha", new AlListener<String>() {

            @Override
            public void onFinished(AlResult<String> result) {
                ((TextView) root.findViewById(Res.id("m4399_seek_captcha_title")))
                        .setText(result.data());
            }
        });

        // The constructor ends in the loading state with an empty gray bar, so nothing is shown
        // until setCaptcha.
        resetCaptcha();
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

    public void setCaptcha(Bitmap captcha, String tip) {
        loadingView.setVisibility(INVISIBLE);
        captchaView.setVisibility(VISIBLE);

        barText.setText(tip);
        // The gray text color is set again here because showFailure and showSuccess turn it white
        // and resetCaptcha leaves it unchanged.
        barText.setTextColor(getResources().getColor(Res.color("m4399_ope_color_a3000000")));
        barText.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));

        // The image is scaled to captchaView's current height and rounded by 5 dp, and
        // captchaView.reset() runs after the new image is set.
        captcha = AppLog.scaleToHeight(captcha, captchaView.getHeight());
        captcha = AppLog.roundCorners(captcha, Res.dip2px(5));
        captchaView.setImageBitmap(captcha);
        captchaView.reset();
    }

    public void resetCaptcha() {
        loadingView.setVisibility(VISIBLE);
        captchaView.setVisibility(INVISIBLE);

        barText.setText(EMPTY_TEXT);
        barText.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));
    }

    public void showFailure() {
        // Failure and success only restyle the bar; the image stays until resetCaptcha or
        // setCaptcha.
        barText.setText(Res.string("m4399_ope_verify_failed"));
        barText.setTextColor(Color.WHITE);
        barText.setBackgroundResource(Res.drawable("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    public void showSuccess() {
        barText.setText(Res.string("m4399_ope_verify_success_text"));
        barText.setTextColor(Color.WHITE);
        barText.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_green"));
    }

    /**
     * Relays taps from ClickVerifyView unchanged; they are dropped when no listener is set.
     */
    @Override
    public void onVerify(List<Pair<Integer, Integer>> coordinates) {
        if (listener != null) {
            listener.onVerify(coordinates);
        }
    }

    @Override
    public void onClick(View view) {
        // The refresh control reuses the id name from the slide layout, and a tap on it reports
        // onRefresh(true).
        if (view.getId() == Res.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    public interface ClickListener {
        void onVerify(List<Pair<Integer, Integer>> coordinates);

        void onRefresh(boolean overtime);
    }
}
