/*
 * Loads and caches the labels for the one-key login screen, then applies them to that screen's
 * views. fetchLabels serves a cached OneKeyEntry while it is under three minutes old; otherwise it
 * posts the provider parameters and keeps the reply only on success. applyLabels,
 * isAgreementChecked, getPrivacies and getPreProtocol all read the cached entry, so each one
 * throws NullPointerException until a fetch has succeeded.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeyLogin {
    private static final String ONEKEY_ENTER_URL = "https://m.api.example/openapiv2/oauth-oneKeyEnter.html";
    private OneKeyEntry labels;
    /**
     * Title resource for the navigation bar, stored on every fetchLabels call, even when the cache
     * answers.
     */
    private int titleResId;

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    public JSONArray getPrivacies() {
        return labels.privacies == null ? new JSONArray() : labels.privacies;
    }

    public void fetchLabels(final AlListener<OneKeyEntry> listener, int titleId) {
        this.titleResId = titleId;

        // An expired entry fails isValid and triggers a new request; it is not cleared first.
        if (labels != null && labels.isValid()) {
            AlLog.v("Use cached quick login labels: %s", labels);
            listener.onFinished(new AlResult<>(AlResult.OK, labels));
            return;
        }

        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        // The user model's state and top_bar "1" are put into the map from getParams before
        // posting.
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("top_bar", "1");

        Request.post().api(ONEKEY_ENTER_URL).body(params)
                .execute(OneKeyEntry.class, new AlListener<OneKeyEntry>() {
                    @Override
                    public void onFinished(AlResult<OneKeyEntry> result) {
                        if (result.success()) {
                            labels = result.data();
                        }
                        listener.onFinished(result);
                    }
                });
    }

    public String getPreProtocol() {
        return labels.preProtocol;
    }

    public void applyLabels(Activity activity) {
        TextView btnLeft = activity.findViewById(Res.id("m4399_ope_extra_login_left"));
        TextView btnRight = activity.findViewById(Res.id("m4399_ope_extra_login_right"));
        if (btnLeft != null && btnRight != null) {
            OneKeyEntry entry = labels;
            boolean hasLeft = !TextUtils.isEmpty(entry.nameLeft);
            if (hasLeft) {
                btnLeft.setText(entry.nameLeft);
            }
            btnLeft.setVisibility(hasLeft ? View.VISIBLE : View.GONE);

            boolean hasRight = !TextUtils.isEmpty(entry.nameRight);
            if (hasRight) {
                btnRight.setText(entry.nameRight);
            }
            btnRight.setVisibility(hasRight ? View.VISIBLE : View.GONE);
            // Each button is shown only when its name is non-empty, and this divider only when
            // both are.
            activity.findViewById(Res.id("m4399_ope_id_line"))
                    .setVisibility(hasRight && hasLeft ? View.VISIBLE : View.GONE);
        }

        TextView navTitle = activity.findViewById(Res.id("ct_account_nav_title"));
        // Nothing is set while titleResId is 0, its value before the first fetchLabels.
        if (navTitle != null && titleResId != 0) {
            navTitle.setText(titleResId);
        }
    }

    public static class OneKeyEntry implements ResponseModel {
        private long expiredAt;
        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;
        public JSONArray privacies;
        public boolean agreementChecked;
        public String preProtocol;

        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public boolean isSuccess(int s, JSONObject j) {
            // Accepts a reply through JSONLint only with "code" equal to 200 and a non-empty
            // "result".
            return new JSONLint().same(200, "code").notEmpty("result").on(j);
        }

        @Override
        public void parse(JSONObject jsonObject) {
            JSONArray buttons = jsonObject.optJSONArray("buttons");

            // Only the first two button entries are read; fewer entries leave the missing names
            // and urls null.
            if (buttons != null) {
                int size = buttons.length();
                if (size > 0) {
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }

                if (size > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }

            agreementChecked = jsonObject.optInt("agreement_checked", 0) == 1;
            privacies = jsonObject.optJSONArray("privacies");
            // Example: an entry parsed at time t ms stays valid until t + 180000 ms, three minutes
            // later.
            expiredAt = System.currentTimeMillis() + 1000L * 60 * 3;

            preProtocol = jsonObject.optString("pre_protocol");
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }
}
