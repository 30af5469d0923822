/*
 * Response model for the slide captcha: a JSON code of 100 means success, and parse turns the
 * base64 image fields into bitmaps and keeps the id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class CaptchaModel implements ResponseModel {
    Bitmap bgImage;
    String captchaId;
    Bitmap pieceImage;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        byte[] blockArray = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap img = BitmapFactory.decodeByteArray(blockArray, 0, blockArray.length);
        // Only the top third of the decoded image becomes the background; a 300 × 450 image yields
        // 300 × 150.
        bgImage = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight() / 3);

        byte[] pieceArray = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        pieceImage = BitmapFactory.decodeByteArray(pieceArray, 0, pieceArray.length);
        captchaId = json.optString("captchaId");
    }
}
