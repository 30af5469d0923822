/*
 * Validates an 18-character resident identity number, submits it with the real name for server
 * verification, and applies the result to the current user. verifyRealName first checks whether a
 * valid number belongs to someone under 18; if so it clears the agreement flag and asks for a
 * confirmation dialog instead of submitting. Because the flag stays cleared, the second call made
 * from that dialog skips the age check and goes straight to the request. After a successful
 * request the user model is updated and the anti-addiction check is rerun to decide whether the
 * auth dialog can close.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.ApiHelper;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.account.OauthResults;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class RealNameAuth {
    private static final String REALNAME_URL = "https://api.example/openapiv2/oauth-realname.html";

    /**
     * Response model for the real-name request; its fields keep their defaults of 0 and false when
     * the id_info block is missing.
     */
    public static class IdCardInfo implements ResponseModel {
        private int idcardState;
        private boolean idChecked;
        private boolean idEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int statusCode, JSONObject content) {
            JSONObject data = content.optJSONObject("result");
            return content.optInt("code") == 200 && data != null
                    && data.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject idCardInfo) {
            if (idCardInfo == null) {
                return;
            }

            // id_info is read directly from the object handed in, so parse returns without changes
            // when that key is absent.
            JSONObject data = idCardInfo.optJSONObject("id_info");
            if (data == null) {
                return;
            }
            idcardState = data.optInt("idcard_state");
            idChecked = data.optBoolean("id_checked_real");
            idEditable = data.optBoolean("idcard_editable");
            validateState = data.optInt("validateState");
        }
    }

    private static final int MIN_AGE_CHINA = 18;

    // True when the holder is not yet 18 and a confirmation is still required.
    private static boolean isUnderAge(String usercardnumber) {
        try {
            // Adds 18 to the birth year in positions 6 to 9 and keeps month and day, giving the
            // 18th birthday; birth digits 20080315 yield 20260315.
            String birthday = (Integer.parseInt(usercardnumber.substring(6, 10)) + MIN_AGE_CHINA)
                    + usercardnumber.substring(10, 14);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date istrue = dateFormat.parse(birthday);
            // True while today is not after that birthday and the agreement flag is enabled; a
            // short or non-numeric number throws and yields false.
            return !new Date().after(istrue) && ProviderHub.getInstance().agreement
                    .isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isValidIdCard(String IDStr) {
        // Anything shorter than 18 characters is rejected before the pattern is tried.
        if (TextUtils.isEmpty(IDStr) || IDStr.length() < 18) {
            return false;
        }
        // Both alternatives fix region, month and day ranges; the first carries a four-digit year
        // starting 18, 19 or 20 and ends in a digit or X.
        String regex =
                "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = IDStr.matches(regex);
        // Only 18-character matches go through the checksum; any other result of the pattern is
        // returned as is.
        if (matches && IDStr.length() == 18) {
            try {
                char[] charArray = IDStr.toCharArray();
                int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int sum = 0;
                // Each of the first 17 digits is multiplied by its weight and the products are
                // summed.
                for (int i = 0; i < idCardWi.length; i++) {
                    int current = Integer.parseInt(String.valueOf(charArray[i]));
                    int count = current * idCardWi[i];
                    sum = sum + count;
                }
                char idCardLast = charArray[17];
                // The sum modulo 11 selects the expected check character; a remainder of 2
                // requires X, matched without regard to case.
                int lastIndex = sum % 11;
                return idCardY[lastIndex].equalsIgnoreCase(String.valueOf(idCardLast));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return matches;
        }
    }

    static void verifyRealName(
            final Activity host,
            final String realName,
            final String idCard,
            final AuthDialog authDialog,
            final DialogInterface dialogInterface,
            final AlListener<IdCardInfo> listener) {

        // The short circuit keeps isUnderAge from running on invalid numbers.
        if (isValidIdCard(idCard) && isUnderAge(idCard)) {
            // Clearing the flag makes isUnderAge return false on the next call, so confirming the
            // dialog submits instead of asking again.
            ProviderHub.getInstance().agreement.setEnabled(false);

            showConfirmation(host, realName, idCard, authDialog, listener);
            return;
        }

        // The progress dialog is dismissed first in the callback, whatever the outcome.
        final Dialog progress = ProgressDialog.show(host, Res.string("m4399_ope_loading"));

        progress.show();
        final UserModel user = ProviderHub.getInstance().getUserModel();

        // Request parameters from the hub are extended with the login state and the two encoded
        // identity fields.
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", user.state);
        params.put("real_name", ApiHelper.encodeParam("zExv8", realName));
        params.put("id_serial", ApiHelper.encodeParam("UPaGq", idCard));

        Request.post()
                .api(REALNAME_URL)
                .body(params)
                .execute(IdCardInfo.class, new AlListener<IdCardInfo>() {
                    @Override
                    public void onFinished(AlResult<IdCardInfo> result) {
                        progress.dismiss();

                        // Refresh account data if success.
                        if (result.success()) {
                            // The server's identity state is copied into the user before the
                            // account is rechecked.
                            IdCardInfo data = result.data();
                            user.change(data.idcardState, data.idChecked, data.idEditable,
                                    data.validateState);
                            refreshAccount(authDialog);
                        } else {
                            // On failure the auth dialog is shown again so the user can correct
                            // the input.
                            authDialog.show();
                        }

                        // The caller's listener hears every result, success or failure, before the
                        // confirmation dialog that triggered this call is dismissed.
                        listener.onFinished(result);

                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                });
    }

    // Ask the user to confirm an under-age identity before submitting.
    private static void showConfirmation(
            Activity host,
            String realName,
            String idCard,
            final AuthDialog authDialog,
            final AlListener<IdCardInfo> listener) {
        // The listener builds the confirmation dialog when the label request succeeds, or submits
        // directly when it fails.
        AntiAuthHelper.requestWindowLabel(
                new RealNameResultListener(host, realName, idCard, authDialog, listener));
    }

    private static void refreshAccount(final AuthDialog authDialog) {
        // Reruns the anti-addiction check for the updated user; a login failure only shows a toast
        // and leaves the auth dialog open.
        ProviderHub.getInstance().getAntiCheck().check(ProviderHub
                .getInstance().getUserModel(), false, false, new AlListener<PopupConfig>() {
            @Override
            public void onFinished(AlResult<PopupConfig> result) {
                if (OauthResults.isLoginFailed(result)) {
                    ActivityExt.toast(result.message());
                } else {
                    // Any other outcome closes the auth dialog and resumes the check, clearing the
                    // session first on a login success.
                    if (OauthResults.isLoginSuccess(result)) {
                        OauthResults.clearSession();
                    }

                    authDialog.dismiss();
                    ProviderHub.getInstance().getAntiCheck().resume();
                }
            }
        });
    }
}
