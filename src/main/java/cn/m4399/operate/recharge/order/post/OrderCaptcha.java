/*
 * Shows a captcha dialog before an order is placed and reports the outcome to a subclass through
 * onCaptchaResult. bindExtras binds the message and input views and fetches the first captcha
 * image, and tapping the image fetches a new one. Confirm checks the network and sends the typed
 * code with the user's uid and access token. On success the dialog reports 0 and closes; on
 * rejection it loads a fresh image and shows the server's message. Cancel reports 1 and closes,
 * and while a request runs, showLoading swaps the confirm label for a spinning progress image.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayApiConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The captcha dialog for ordering.
 */
public abstract class OrderCaptcha extends ActionDialog {
    /**
     * Both views are assigned in bindExtras; refreshCaptcha and submitCaptcha use them, so neither
     * may run before it.
     */
    private TextView mMessageView;
    private EditText mCaptchaIptedit;

    public OrderCaptcha(Activity act) {
        super(act, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_pay_order_catpcha_dialog"))
                .width(Res.dimen("m4399_dialog_width_304")));

        // Cancel reports 1 before dismissing, so the subclass learns of the cancel as the dialog
        // closes.
        params.negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCaptchaResult(1);
                dismiss();
            }
        }).positiveButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without network the dialog stays open and only a toast is shown; nothing is
                // sent.
                if (AlChecker.isNetworkValid()) {
                    submitCaptcha();
                } else {
                    ActivityExt.toast(Res.string("m4399_ope_pay_captcha_error_network"));
                }
            }
        });
    }

    private void showMessageById(int id) {
        showMessage(Res.getString(id));
    }

    /**
     * Also clears the input, so after any error message the user types the code again.
     */
    private void showMessage(String str) {
        TextView messageView = (TextView) findViewById(Res.id("m4399_ope_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(str);
        ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).setText("");
    }

    private void refreshCaptcha() {
        // Clears the input and hides the message before loading, then shows the spinner until the
        // response arrives.
        mCaptchaIptedit.setText("");
        mMessageView.setVisibility(View.GONE);
        showLoading(true);

        // Generates the map of params for the server
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", ProviderHub.getInstance().getUserModel().uid);
        // The time value differs on every call, so each request for the 'captcha' action is
        // distinct.
        params.put("time", String.valueOf(System.currentTimeMillis()));

        // Sends requests
        Request.post().api(PayApiConfig.payApi).loggable(PayManager.LOG).body(params)
                .execute(new AlListener<Response>() {
                    /**
                     * Gets the captcha image and shows it.
                     */
                    @Override
                    public void onFinished(AlResult<Response> resp) {
                        // A failed request and a body that does not decode into an image both show
                        // the same request-failed message, and the spinner is hidden in every
                        // case.
                        if (resp.success()) {
                            CaptchaImage captchaImage = new CaptchaImage(resp.data());
                            if (captchaImage.hasBitmap()) {
                                ((ImageView) findViewById(Res.id("m4399_ope_pay_captcha_iv")))
                                        .setImageBitmap(captchaImage.bitmap);
                            } else {
                                showMessageById(Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showMessageById(Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                        }
                        showLoading(false);
                    }
                });
    }

    private void submitCaptcha() {
        CharSequence rawCaptcha = ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).getText();
        // TextUtils.isEmpty covers null and empty text; anything shorter than four characters,
        // such as 'abc', is rejected here without a request.
        if (TextUtils.isEmpty(rawCaptcha) || 4 > rawCaptcha.length()) {
            showMessageById(Res.string("m4399_ope_pay_captcha_error_length"));
            return;
        }

        mMessageView.setText(Res.string("m4399_ope_pay_captcha_msg_validating"));
        showLoading(true);

        // Generates the map of params for the server
        HashMap<String, String> params = new HashMap<String, String>();
        // 'checkcap' sends the typed code together with the uid and access token for the server to
        // verify.
        params.put("ac", "checkcap");
        params.put("label", "u");
        params.put("captcha", String.valueOf(rawCaptcha));
        UserModel userModel = ProviderHub.getInstance().getUserModel();
        params.put("uid", userModel.uid);
        params.put("token", userModel.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        // Sends the request
        Request.post().api(PayApiConfig.payApi).loggable(PayManager.LOG).body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> resp) {
                        // On a failed request the spinner stops and the current image is kept, so
                        // the same captcha can be tried again.
                        if (!resp.success()) {
                            showLoading(false);
                            showMessageById(Res.string("m4399_ope_pay_captcha_error_network"));
                            return;
                        }
                        JSONObject json = resp.data().json();
                        // A missing stat counts as 'error', so only an explicit 'success' passes.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // refreshCaptcha hides the message view, so it must run before
                            // showMessage, which shows it again with the server's msg, or with the
                            // network-error text when msg is absent.
                            refreshCaptcha();
                            String msg = json.optString("msg", Res.getString(Res.string("m4399_ope_pay_captcha_error_network")));
                            showMessage(msg);
                        }
                    }
                });
    }

    @Override
    protected void bindExtras() {
        mMessageView = (TextView) findViewById(Res.id("m4399_ope_pay_captcha_message"));
        mCaptchaIptedit = ((EditText) findViewById(Res.id("m4399_ope_pay_captcha_edt")));
        // Clearing focus keeps the input from taking focus as soon as the dialog opens.
        mCaptchaIptedit.clearFocus();

        refreshCaptcha();

        setOnClick(Res.id("m4399_ope_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
            }
        });
    }

    private void showLoading(boolean loading) {
        // Shows cpb and hide action
        setVisibleOrInvisible(Res.id("m4399_id_tv_positive"), !loading);
        // The progress controller animates this image while loading; afterwards it is hidden and
        // the drawable set for the animation is removed.
        ImageView cpb = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));
        if (loading) {
            CircleProgressController.apply(cpb);
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), false);
            cpb.setImageDrawable(null);
        }
    }
    
    /**
     * @param confirmOrCancel captcha verified: 0, cancel: 1
     */
    protected abstract void onCaptchaResult(int confirmOrCancel);

    /**
     * Wraps the raw captcha response: the body bytes are decoded as an image, and bitmap stays
     * null when they cannot be decoded, which is what hasBitmap checks.
     */
    static class CaptchaImage {
        Bitmap bitmap;

        public CaptchaImage(Response response) {
            byte[] bytes = response.data();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        boolean hasBitmap() {
            return null != bitmap;
        }
    }
}
