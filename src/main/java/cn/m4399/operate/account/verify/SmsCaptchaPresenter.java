/*
 * Fetches an image captcha and then asks for an SMS code. loadImageCaptcha posts the user params,
 * stores the returned captcha_id and decodes the Base64 image for onImageLoaded. sendSmsCode posts
 * that id, the typed captcha text and the encoded phone number. The id is null until a load has
 * succeeded, so a load must come before sendSmsCode.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiHelper;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class SmsCaptchaPresenter {

    private static final String SMS_URL = "https://m.gameapi.example/openapiv2/oauth-smPhoneSms.html";

    private final Callback callback;
    /**
     * Set by each successful loadImageCaptcha and sent by the next sendSmsCode.
     */
    private String captchaId;

    SmsCaptchaPresenter(Callback callback) {
        this.callback = callback;
    }

    void loadImageCaptcha(String uid) {
        Request.post()
                .api("https://m.gameapi.example/openapiv2/oauth-captcha.html")
                .body(ProviderHub.getInstance().getParams(uid))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> response) {
                                if (response.code() == 200) {
                                    JSONObject json = response.data().json();
                                    captchaId = json.optString("captcha_id");
                                    String base64 = json.optString("image");
                                    // decodeByteArray returns null when the bytes are not an
                                    // image, and that null reaches onImageLoaded.
                                    byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    callback.onImageLoaded(bitmap);
                                } else {
                                    callback.onImageFailed(response.message());
                                }
                            }
                        });
    }

    void sendSmsCode(final String captcha, final String phoneNum, String uid) {
        String code = captcha;
        // A null captcha becomes an empty string before it goes into the body.
        if (code == null || code.isEmpty()) {
            code = "";
        }
        Request.post()
                .api(SMS_URL)
                .body(ProviderHub.getInstance().getParams(uid)
                        .chain("captcha_id", captchaId)
                        .chain("captcha_code", code)
                        .chain("phone", ApiHelper.encodeParam("TiXOU", phoneNum)))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> response) {
                                // Status 200 means the SMS was sent. Code 10211 reports the
                                // localized invalid-number text instead of the server message, and
                                // any other code passes the server message to onSmsFailed.
                                int code = response.code();
                                if (code == 200) {
                                    callback.onSmsSent();
                                } else if (code == 10211) {
                                    callback.onPhoneInvalid(Res.getString(Res.string("m4399_ope_verify_sms_phone_number_err_text")));
                                } else {
                                    callback.onSmsFailed(response.message());
                                }
                            }
                        });
    }

    public interface Callback {
        void onImageLoaded(Bitmap bitmap);

        void onPhoneInvalid(String phoneNumInputErr);

        void onImageFailed(String msg);

        void onSmsFailed(String msg);

        void onSmsSent();
    }
}
