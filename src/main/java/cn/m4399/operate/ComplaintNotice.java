/*
 * Talks to two notice endpoints: closeNotice posts a notice id on a new thread and ignores the
 * reply, while fetchNotice posts and parses the reply into Notice for the callback. Both add the
 * user's state to the request params; fetchNotice also sends the stored connects value, which
 * Notice.isSuccess replaces from each reply, so it round-trips between requests.
 */
package cn.m4399.operate;

import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

import org.json.JSONObject;

/**
 * 申诉服务器
 *
 */
class ComplaintNotice {

    private static final String CLOSE_NOTICE_URL =
            "https://m.4399api.com/openapiv2/complaint-closeNotice.html";
    private static final String NOTICE_URL = "https://m.4399api.com/openapiv2/complaint-notice.html";

    /**
     * Each call starts its own thread; nothing reports whether the close succeeded.
     */
    static void closeNotice(final int noticeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = ProviderHub.getInstance().getParams();
                params.put("state", ProviderHub.getInstance().getUserModel().state);
                params.put("nid", String.valueOf(noticeId));
                Request.post().api(CLOSE_NOTICE_URL).body(params).execute();
            }
        }).start();
    }

    static void fetchNotice(AlListener<Notice> callback) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        // Sends an empty string when nothing is stored yet.
        params.put("connects", SdkPreference.get(CouponManager.getInstance().getConnectsKey(), ""));
        Request.post().api(NOTICE_URL).body(params).execute(Notice.class, callback);
    }

    static class Notice implements ResponseModel {

        int id;
        String title;
        String content;

        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            // 缓存返回的 connects 信息
            JSONObject connects = response.optJSONObject("connects");
            // Runs before the code check, so connects is cached even from a reply that counts as
            // failed.
            if (connects != null) {
                SdkPreference.set(
                        CouponManager.getInstance().getConnectsKey(), String.valueOf(connects));
            }
            // Success needs body code 200 and a non-null result; the HTTP status argument is not
            // used.
            return response.optInt("code") == 200 && !response.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            id = json.optInt("id");
            title = json.optString("title");
            content = json.optString("content");
        }
    }
}
