/*
 * Runs the click-point captcha. The ClickVerifyLayout reports the tapped points through onVerify,
 * ClickCaptchaPresenter checks them, and the presenter's callbacks update the layout. Success
 * reports the RetValue and closes the dialog. A wrong answer shows the failure, then loads a new
 * image after 800 ms. A refresh loads a new image and starts the countdown once it arrives.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends BaseVerifyDialog
		implements ClickVerifyLayout.ClickListener, ClickCaptchaPresenter.Callback {

	private final String captchaId;
	private ClickVerifyLayout clickLayout;
	private ClickCaptchaPresenter presenter;

	/**
	 * Bound to the thread that builds the dialog; it runs retryAction after the delay.
	 */
	private final Handler handler = new Handler();
	private boolean pendingRetry = false;

	public ClickVerifyDialog(
			Activity activity, String captchaId, AlListener<RetValue> callback) {
		super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_verify_click_fragment")),
				callback);
		this.captchaId = captchaId;
	}

	@Override
	protected void bindExtras() {
		super.bindExtras();

		clickLayout = (ClickVerifyLayout) findViewById(Res.id("m4399_click_captcha_layout"));
		clickLayout.setListener(this);

		presenter = new ClickCaptchaPresenter(this);

		clickLayout.startLoading();
		clickLayout.resetCaptcha();
		presenter.loadCaptcha(captchaId);
	}

	@Override
	public void onVerify(List<Pair<Integer, Integer>> points) {
		clickLayout.startLoading();
		presenter.submitPoints(points);
	}

	@Override
	public void onError(String msg) {
		clickLayout.stopLoading();
		clickLayout.stopCountdown();
		ActivityExt.toast(msg);
	}

	@Override
	public void onRefresh(boolean withCountdown) {
		clickLayout.startLoading();
		clickLayout.resetCaptcha();
		presenter.loadCaptcha(captchaId);
		// Set whatever withCountdown says, so every refresh starts the countdown when the next
		// image arrives.
		pendingRetry = true;
	}

	@Override
	public void onPassed(RetValue value) {
		clickLayout.showSuccess();
		clickLayout.stopLoading();
		ActivityExt.toast(Res.string("m4399_ope_verify_success"));

		callback.onFinished(new AlResult<>(AlResult.OK, value));
		dismiss();
	}

	@Override
	public void onFailed(String msg) {
		// An empty message or the network-error text only toasts and stops loading; the current
		// image stays for another try.
		if (TextUtils.isEmpty(msg) || msg.equals(Res.getString(Res.string("m4399_ope_verify_network_err_text")))) {
			ActivityExt.toast(msg);
			clickLayout.stopLoading();
			return;
		}

		clickLayout.showFailure();
		// Removing any pending retry first means quick repeated failures lead to a single reload.
		handler.removeCallbacks(retryAction);
		handler.postDelayed(retryAction, 800);
	}

	@Override
	public void onCaptchaImage(Bitmap bitmap, String text) {
		clickLayout.stopLoading();
		clickLayout.setCaptcha(bitmap, text);
		if (pendingRetry) {
			pendingRetry = false;
			clickLayout.startCountdown();
		}
	}

	/**
	 * Reloads without setting pendingRetry, so a new image after a wrong answer starts no
	 * countdown.
	 */
	private final Runnable retryAction = new Runnable() {
		@Override
		public void run() {
			clickLayout.resetCaptcha();
			presenter.loadCaptcha(captchaId);
		}
	};
}
