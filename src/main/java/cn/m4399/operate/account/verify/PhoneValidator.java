/*
 * Handles the phone-number requests of SMS verification for SmsVerifyDialog. requestCaptcha posts
 * the encoded number and tells the callback whether the captcha step comes next or a server config
 * dialog should be shown. validateSmsCode posts the number and SMS code, then reports the checked
 * values. Both requests build their body from ProviderHub params, and the phone number goes
 * through ApiHelper.encodeParam before it is sent.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ApiHelper;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class PhoneValidator {

	private static final String VALIDATE_URL = "https://m.gameapi.example/openapiv2/oauth-doPhoneValidate.html";
	private final static String TYPE_VALIDATE = "1";

	private final Callback callback;

	PhoneValidator(Callback callback) {
		this.callback = callback;
	}

	void validateSmsCode(final String code, final String phoneNum) {
		// Loading is shown here and hidden at the end of onFinished, whichever branch runs.
		callback.showLoading();
		final ChainedMap<String, String> params = ProviderHub.getInstance().getParams()
				.chain("phone", ApiHelper.encodeParam("TiXOU", phoneNum))
				.chain("sms_code", code);
		Request.post()
				.api(VALIDATE_URL)
				.body(params)
				.execute(JSONModel.class, new AlListener<JSONModel>() {
					@Override
					public void onFinished(AlResult<JSONModel> response) {
						// Status 200 means validated. The RetValue holds the plain phone number,
						// the code, type "1" and the server message, which the dialog toasts.
						if (response.code() == 200) {
							callback.onValidated(
									new RetValue().chain("phone", phoneNum)
											.chain("sms_code", code)
											.chain("type", TYPE_VALIDATE)
											.chain("message", response.message()));
						} else {
							callback.onError(response.message());
						}
						callback.dismissLoading();
					}
				});
	}

	void requestCaptcha(final String phoneNum, String uid) {
		Request.post()
				.api("https://m.gameapi.example/openapiv2/oauth-captcha.html")
				.body(ProviderHub.getInstance().getParams(uid)
						.chain("phone", ApiHelper.encodeParam("TiXOU", phoneNum)))
				.execute(
						JSONModel.class,
						new AlListener<JSONModel>() {
							@Override
							public void onFinished(AlResult<JSONModel> response) {
								// Status 200 moves on to the captcha step, and a network error
								// only shows a toast. Any other reply passes its "config" object,
								// which may be null, to onConfigRequired.
								if (response.code() == 200) {
									callback.onCaptchaRequired();
								} else if (response.isNetworkError()) {
									ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
								} else {
									callback.onConfigRequired(response.data().json().optJSONObject("config"));
								}
							}
						});
	}

	public interface Callback {
		void dismissLoading();

		void onConfigRequired(JSONObject config);

		void showLoading();

		void onValidated(RetValue value);

		void onCaptchaRequired();

		void onError(String msg);
	}
}
