/*
 * Talks to the slide-puzzle captcha service for BlockVerifyDialog. loadCaptcha fetches a
 * CaptchaModel and keeps it. checkJigsaw encrypts the slide distance and submits it with that
 * model's captchaId. Outcomes go back through Callback: onCaptchaLoaded or onError for loading,
 * and onPassed or onFailed for the check. checkJigsaw reads the stored model, so a load must have
 * succeeded first.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class JigsawPresenter {

    static final String CHECK_URL = "https://m.gameapi.example/captcha/jigsaw-check.html";
    static final String VALIDATE_URL = "https://m.gameapi.example/openapiv2/oauth-validateCaptchaToken.html";
    /**
     * The type value put into every passed RetValue; ClickCaptchaPresenter uses it as well.
     */
    public static final String TYPE_SLIDE = "0";

    private final Callback callback;
    /**
     * The last captcha that loaded; a failed load leaves the previous one in place.
     */
    private CaptchaModel captchaInfo;

    JigsawPresenter(Callback callback) {
        this.callback = callback;
    }

    /**
     * The argument is used as the request URL.
     */
    void loadCaptcha(String captchaId) {
        Request.get()
                .api(captchaId)
                .execute(
                        CaptchaModel.class,
                        new AlListener<CaptchaModel>() {
                            @Override
                            public void onFinished(AlResult<CaptchaModel> response) {
                                if (response.success()) {
                                    captchaInfo = response.data();
                                    callback.onCaptchaLoaded(captchaInfo);
                                } else {
                                    callback.onError(response.message());
                                }
                            }
                        });
    }

    void checkJigsaw(int dist) {
        // The distance becomes a small JSON object, for example 120 gives {"x":120}, and that
        // object is encrypted.
        String ret = encrypt(String.format(Locale.getDefault(), "{\"x\":%d}", dist));
        // Base64.DEFAULT adds line breaks to its output; removing them sends the parameter as one
        // line.
        ret = ret.replace("\n", "");

        Request.get()
                .api(CHECK_URL)
                .params("refer", "sdk")
                .params("captchaId", captchaInfo.captchaId)
                .params("v", ret)
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> response) {
                                // Only status 100 counts as passed; the RetValue holds the
                                // returned token, the id that was checked and TYPE_SLIDE.
                                if (response.code() == 100) {
                                    JSONObject responseJson = response.data().json();
                                    callback.onPassed(
                                            new RetValue()
                                                    .chain("v_token", responseJson.optString("token"))
                                                    .chain(
                                                            "captcha_id",
                                                            captchaInfo.captchaId)
                                                    .chain("type", TYPE_SLIDE));
                                } else {
                                    callback.onFailed(response.message());
                                }
                            }
                        });
    }

    /**
     * The key is the MD5 digest of a fixed seed, which is 16 bytes and so selects AES-128.
     * Encryption uses a fixed 16-byte IV in CBC mode with PKCS5 padding, and the result is
     * Base64-encoded. If any step throws, the stack trace is printed and the plain content bytes
     * are Base64-encoded instead.
     */
    private String encrypt(String content) {
        byte[] result = content.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update("YOUR_AES_KEY_SEED".getBytes("utf-8"));
            byte[] key = md.digest();

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            String iv = "79c83220d9974edf"; // 16 bytes
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            result = cipher.doFinal(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    public interface Callback {
        void onCaptchaLoaded(CaptchaModel model);

        void onPassed(RetValue value);

        void onFailed(String msg);

        void onError(String msg);
    }
}
