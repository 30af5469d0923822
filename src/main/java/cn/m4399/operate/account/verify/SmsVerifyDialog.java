/*
 * Collects a phone number and an SMS code, then reports the validated pair. Tapping send calls
 * PhoneValidator.requestCaptcha; on status 200 it opens SMSCaptchaDialog, but only for an 11-digit
 * number. When that dialog reports onPassed, the send button is replaced by a 60-second countdown.
 * Tapping confirm checks the code through PhoneValidator, and onValidated toasts, reports success
 * and closes the dialog. Two text watchers keep the confirm button enabled only while the phone
 * has 11 digits and the code is not empty. The dismiss listener stops the timer and closes the
 * child dialogs.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends BaseVerifyDialog
		implements View.OnClickListener, SMSCaptchaDialog.SmsDialogListener,
		PhoneValidator.Callback {

	/**
	 * Countdown length in seconds; the timer ticks once per second.
	 */
	private final static int DOWN_TIMER = 60;
	private static final int PHONE_NUMBER_LENGTH = 11;
	private static final int SMS_CODE_LENGTH = 6;

	/**
	 * Sent with requestCaptcha and handed to SMSCaptchaDialog so both requests use the same user.
	 */
	private final String uid;
	private final SMSCaptchaDialog captchaDialog;
	private final ProgressDialog loadingDialog;
	private PhoneValidator presenter;

	private TextView countdownText;
	private Button sendCodeButton;
	private Button confirmButton;
	private EditText phoneInput;
	private EditText codeInput;

	/**
	 * Each tick shows whole seconds left by integer division, for example 45900 ms shows 45.
	 * onFinish hides the text and shows the send button again.
	 */
	private final CountDownTimer countDownTimer = new CountDownTimer(DOWN_TIMER * 1000L, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			String msg = Res.getString(
					Res.string("m4399_ope_verify_sms_down_timer_text"),
					millisUntilFinished / 1000);
			countdownText.setText(msg);
		}

		@Override
		public void onFinish() {
			countdownText.setVisibility(View.GONE);
			sendCodeButton.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Each watcher sees only its own field's text, so it reads the other field directly to apply
	 * the same enable rule.
	 */
	private final TextWatcher phoneWatcher = new DefaultTextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			confirmButton.setEnabled(editable.toString().length() == PHONE_NUMBER_LENGTH &&
					!codeInput.getText().toString().isEmpty());
		}
	};

	private final TextWatcher codeWatcher = new DefaultTextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			confirmButton.setEnabled(!editable.toString().isEmpty() &&
					phoneInput.getText().toString().length() == PHONE_NUMBER_LENGTH);
		}
	};

	public SmsVerifyDialog(Activity activity, String uid, AlListener<RetValue> callback) {
		super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_verify_sms_fragment")), callback);

		setOwnerActivity(activity);

		// Both child dialogs are built once here and reused for every request.
		loadingDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
		captchaDialog = new SMSCaptchaDialog(activity, uid);
		this.uid = uid;
	}

	@Override
	protected void bindExtras() {
		super.bindExtras();

		phoneInput = (EditText) findViewById(Res.id("m4399_sms_verify_phone_number"));
		phoneInput.setImeActionLabel(Res.getString(Res.string("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
		codeInput = (EditText) findViewById(Res.id("m4399_sms_verify_sms_code"));
		sendCodeButton = (Button) findViewById(Res.id("m4399_sms_verify_code_btn"));
		confirmButton = (Button) findViewById(Res.id("m4399_ope_sms_verify_confirm_btn"));
		countdownText = (TextView) findViewById(Res.id("m4399_sms_verify_down_timer_text"));

		presenter = new PhoneValidator(this);
		// The tips text arrives asynchronously and is placed in the tips view as received.
		TipsFetcher.fetchTips(
				"sdk_captcha_sms",
				new AlListener<String>() {

					@Override
					public void onFinished(AlResult<String> response) {
						setText2(Res.id("m4399_ope_verify_sms_tips"), response.data());
					}
				});

		// The length filters stop input at 11 digits for the phone and 6 for the code, and both
		// fields use number input.
		InputFilter[] filtersPhone = {new InputFilter.LengthFilter(PHONE_NUMBER_LENGTH)};
		phoneInput.setFilters(filtersPhone);
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneInput.addTextChangedListener(phoneWatcher);

		InputFilter[] filtersCode = {new InputFilter.LengthFilter(SMS_CODE_LENGTH)};
		codeInput.setFilters(filtersCode);
		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeInput.addTextChangedListener(codeWatcher);
		codeInput.setImeActionLabel(Res.getString(Res.string("m4399_action_done")), EditorInfo.IME_ACTION_DONE);

		sendCodeButton.setOnClickListener(this);
		captchaDialog.setListener(this);
		confirmButton.setOnClickListener(this);

		// Cancelling the timer stops onTick from writing to the views after the dialog closes. The
		// listener also closes the captcha and loading dialogs and removes both watchers.
		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				countDownTimer.cancel();
				captchaDialog.dismiss();

				codeInput.removeTextChangedListener(codeWatcher);
				phoneInput.removeTextChangedListener(phoneWatcher);

				dismissLoading();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.id("m4399_sms_verify_code_btn")) {
			presenter.requestCaptcha(phoneInput.getText().toString(), uid);
		} else if (id == Res.id("m4399_ope_sms_verify_confirm_btn")) {
			submitSmsCode();
		}
	}

	/**
	 * Called by SMSCaptchaDialog once the code is sent. INVISIBLE keeps the button's space in the
	 * layout, and cancel before start restarts a running countdown from 60.
	 */
	@Override
	public void onPassed() {
		countdownText.setVisibility(View.VISIBLE);
		sendCodeButton.setVisibility(View.INVISIBLE);
		countDownTimer.cancel();
		countDownTimer.start();
	}

	@Override
	public void onCancel() {
		// Does nothing here.
	}

	@Override
	public void onCaptchaRequired() {
		showCaptchaDialog();
	}

	@Override
	public void onError(String msg) {
		ActivityExt.toast(msg);
	}

	@Override
	public void showLoading() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	@Override
	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onConfigRequired(JSONObject config) {
		// A null config shows nothing. The positive label is the name of the first entry in
		// "buttons", or empty, and tapping it closes the dialog and finishes the owner activity.
		if (config != null) {
			JSONArray buttons = config.optJSONArray("buttons");
			String positive = buttons != null ? buttons.optJSONObject(0).optString("name", "") : "";
			ConfirmDialog dialog =
					new ConfirmDialog(
							getOwnerActivity(),
							new AbsDialog.Builder()
									.positiveButton(
											positive,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													getOwnerActivity().finish();
												}
											}),
							config.optString("content"));
			dialog.show();
		}
	}

	@Override
	public void onValidated(RetValue value) {
		// The validator hides loading again after this returns; the isShowing guard makes the
		// repeated hide do nothing.
		dismissLoading();
		ActivityExt.toast(value.get("message"));
		callback.onFinished(new AlResult<>(AlResult.OK, value));
		dismiss();
	}

	private void showCaptchaDialog() {
		String phoneNum = phoneInput.getText().toString();
		// The same length check guards the captcha step, so SMSCaptchaDialog always receives an
		// 11-digit number.
		if (phoneNum.length() != PHONE_NUMBER_LENGTH) {
			ActivityExt.toast(Res.string("m4399_ope_verify_sms_phone_number_err_text"));
			return;
		}
		captchaDialog.show();
		captchaDialog.setPhone(phoneNum);
	}

	private void submitSmsCode() {
		String code = codeInput.getText().toString();
		String phoneNum = phoneInput.getText().toString();
		if (phoneNum.length() != PHONE_NUMBER_LENGTH) {
			ActivityExt.toast(Res.string("m4399_ope_verify_sms_phone_number_err_text"));
			return;
		}
		// The code is only checked for being non-empty; the length filter sets its maximum of 6
		// but no minimum.
		if (code.isEmpty()) {
			ActivityExt.toast(Res.string("m4399_ope_verify_sms_code_err_text"));
			return;
		}
		// Validate the sms code then call client's callback.
		presenter.validateSmsCode(code, phoneNum);
	}
}
