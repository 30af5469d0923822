/*
 * Runs a slide-puzzle check. bindExtras connects the BlockVerifyLayout to this dialog and asks
 * JigsawPresenter to load the captcha. The layout reports a slide distance, and the presenter's
 * callbacks update the layout. On success the presenter's RetValue goes to the callback and the
 * dialog closes. A failed check reloads the puzzle, and if the refresh asked for a countdown, it
 * starts once the new captcha has loaded.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class BlockVerifyDialog extends BaseVerifyDialog
		implements BlockVerifyLayout.VerifyListener, JigsawPresenter.Callback {

	private JigsawPresenter presenter;
	private BlockVerifyLayout blockLayout;
	private final String captchaId;

	/**
	 * Set by a refresh that asks for a countdown, and cleared in onCaptchaLoaded, which starts the
	 * countdown only after the new captcha is shown.
	 */
	private boolean pendingRetry = false;

	public BlockVerifyDialog(
			Activity activity, String captchaId, AlListener<RetValue> callback) {
		super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_verify_block_fragment")), callback);
		this.captchaId = captchaId;
	}

	@Override
	public void onSlideVerify(int dist) {
		// The loading state stays on until onPassed, the network branch of onFailed, or onError
		// turns it off.
		blockLayout.startLoading();
		presenter.checkJigsaw(dist);
	}

	@Override
	public void onError(String msg) {
		blockLayout.stopLoading();
		blockLayout.stopCountdown();
		ActivityExt.toast(msg);
	}

	@Override
	protected void bindExtras() {
		super.bindExtras();

		blockLayout = (BlockVerifyLayout) findViewById(Res.id("m4399_block_captcha_layout"));
		blockLayout.setListener(this);

		presenter = new JigsawPresenter(this);

		blockLayout.startLoading();
		blockLayout.showCaptchaLoading();
		presenter.loadCaptcha(captchaId);
	}

	@Override
	public void onRefresh(boolean withCountdown) {
		blockLayout.startLoading();
		blockLayout.showCaptchaLoading();
		presenter.loadCaptcha(captchaId);
		if (withCountdown) {
			pendingRetry = true;
		}
	}

	@Override
	public void onPassed(RetValue value) {
		blockLayout.showSeekSuccess();
		blockLayout.stopLoading();
		ActivityExt.toast(Res.string("m4399_ope_verify_success"));

		callback.onFinished(new AlResult<>(AlResult.OK, value));
		dismiss();
	}

	/**
	 * The message is compared with the localized network-error text. On a match it is toasted and
	 * the puzzle refreshes with no countdown. Any other failure message refreshes with a
	 * countdown.
	 */
	@Override
	public void onFailed(String msg) {
		// Network failure: show the message and refresh without countdown.
		if (msg.equals(Res.getString(Res.string("m4399_ope_verify_network_err_text")))) {
			ActivityExt.toast(msg);
			blockLayout.stopLoading();
			blockLayout.refreshCaptcha(false);
		} else {
			blockLayout.refreshCaptcha(true);
		}
	}

	@Override
	public void onCaptchaLoaded(CaptchaModel model) {
		blockLayout.stopLoading();
		blockLayout.setCaptcha(model);
		if (pendingRetry) {
			pendingRetry = false;
			blockLayout.startCountdown();
		}
	}

}
