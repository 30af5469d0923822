/*
 * Runs the click-point captcha over the network for ClickVerifyDialog. loadCaptcha fetches a JSON
 * reply, decodes its Base64 image into a Bitmap and keeps its captchaId. submitPoints sends the
 * tapped points together with that id. Results come back through Callback: onCaptchaImage or
 * onError for loading, and onPassed or onFailed for the check. submitPoints sends the stored
 * captchaId, which is null until a load has succeeded, so a load must come first.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {

    private static final String CHECK_URL = "https://m.gameapi.example/captcha/click-check.html";

    private final Callback callback;
    /**
     * Replaced on each successful load, so submitPoints and the RetValue it builds always use the
     * newest id.
     */
    private String captchaId;

    ClickCaptchaPresenter(Callback callback) {
        this.callback = callback;
    }

    void submitPoints(List<Pair<Integer, Integer>> points) {
        Request.get()
                .api(CHECK_URL)
                .params("refer", "sdk")
                .params("captchaId", captchaId)
                .params("v", buildPointsJson(points))
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> response) {
                                // Only status 100 counts as passed; any other code passes the
                                // server message to onFailed.
                                if (response.code() == 100) {
                                    JSONObject responseJson = response.data().json();
                                    // The RetValue carries the returned token, the captcha id that
                                    // was checked and the same type constant the slide check uses.
                                    callback.onPassed(
                                            new RetValue()
                                                    .chain(
                                                            "v_token",
                                                            responseJson.optString("token"))
                                                    .chain("captcha_id", captchaId)
                                                    .chain(
                                                            "type",
                                                            JigsawPresenter.TYPE_SLIDE));
                                } else {
                                    callback.onFailed(response.message());
                                }
                            }
                        });
    }

    /**
     * Builds the "v" parameter by hand: the fixed w and h values, then one object per point in
     * list order. For example, points (10,20) and (30,40) give
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPointsJson(List<Pair<Integer, Integer>> points) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> p : points) {
            sb.append("{\"x\":")
                    .append(p.first)
                    .append(",")
                    .append("\"y\":")
                    .append(p.second)
                    .append("},");
        }
        // Removes the comma left after the last point object before the array is closed.
        int start = sb.lastIndexOf(",");
        sb.replace(start, start + 1, "");
        sb.append("]}");
        return sb.toString();
    }

    /**
     * The argument is used as the request URL.
     */
    void loadCaptcha(String url) {
        Request.get()
                .api(url)
                .execute(
                        JSONModel.class,
                        new AlListener<JSONModel>() {
                            @Override
                            public void onFinished(AlResult<JSONModel> response) {
                                if (response.code() == 100) {
                                    JSONObject responseJson = response.data().json();
                                    String base64 = responseJson.optString("img");
                                    // The image arrives as Base64 text. decodeByteArray returns
                                    // null if the bytes are not an image, and that null is passed
                                    // on.
                                    byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    captchaId = responseJson.optString("captchaId");

                                    // The prompt text from the reply is put into a localized
                                    // format string before it reaches the dialog.
                                    String text = Res.getString(
                                            Res.string("m4399_ope_verify_click_captcha_text"),
                                            responseJson.optString("text"));
                                    callback.onCaptchaImage(bitmap, text);
                                } else {
                                    callback.onError(response.message());
                                }
                            }
                        });
    }

    public interface Callback {
        void onCaptchaImage(Bitmap bitmap, String text);

        void onPassed(RetValue value);

        void onFailed(String msg);

        void onError(String msg);
    }
}
