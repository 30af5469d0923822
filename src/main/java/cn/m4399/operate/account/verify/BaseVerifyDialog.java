/*
 * Provides the shared full-screen frame for the verification dialogs. The constructor forces every
 * builder to full width and a fullscreen theme with no title bar. bindExtras adds notch handling
 * and a titled navigation bar whose back button cancels the check. Subclasses call bindExtras
 * first, then report their result through the shared callback.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;

abstract class BaseVerifyDialog extends AbsDialog {

	/**
	 * Receives the result of the check: subclasses report success on it, and the back button
	 * reports a cancel.
	 */
	protected final AlListener<RetValue> callback;

	public BaseVerifyDialog(Activity activity, Builder builder,
			AlListener<RetValue> callback) {
		super(activity,
				builder.width(ViewGroup.LayoutParams.MATCH_PARENT).theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
		this.callback = callback;
		setOwnerActivity(activity);
	}

	@Override
	protected void bindExtras() {
		NotchAdapter.supportDialog(this);
		new Navigation(findViewById(
				Res.id("m4399_ope_fragment_container")))
				.title(Res.string("m4399_ope_verify_dialog_title"))
				.backAction(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Calls the AbsDialog dismiss directly, so any dismiss override in
								// a subclass is skipped. It then reports code 3, not successful,
								// with the localized cancel message.
								BaseVerifyDialog.super.dismiss();
								callback.onFinished(new AlResult<>(3,
										false, Res.string("m4399_ope_verify_cancelled")));
							}
						});
	}

	@Override
	protected void bindContent() {
		// Intentionally empty.
	}
}
