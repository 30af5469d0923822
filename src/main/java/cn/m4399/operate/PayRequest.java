/*
 * Sends a pay request. buildPayParams fills the hub's params map with user, order and config
 * fields plus an sdk_sign, and pay posts them to PAY_URL and parses the reply into JSONModel for
 * the callback. buildSign joins the salt (the pay session's signKey), the literal "77", money,
 * mark, uid, the URL-encoded name and the access token. It then base64-encodes the joined string,
 * takes its md5 and keeps a 16-character slice.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

class PayRequest {
    private static final String PAY_URL = "https://m.gamesdk.example/openapiv2/pay-index.html";

    void pay(Order order, AlListener<JSONModel> callback) {
        Request.post().api(PAY_URL)
                .loggable(PayManager.LOG)
                .body(buildPayParams(order))
                .execute(JSONModel.class, callback);
    }

    /**
     * Build API params for pay request.
     */
    static Map<String, String> buildPayParams(Order order) {
        ProviderHub hub = ProviderHub.getInstance();
        UserModel userData = hub.getUserModel();
        AccountInfo configData = hub.getConfigData();
        // A fresh map of the device params for each request.
        Map<String, String> params = hub.getParams();

        params.put("state", userData.state);
        params.put("mark", order.mark());
        // The same "77" also starts the signed string in buildSign, so the two must change
        // together.
        params.put("pay_type", "77");
        params.put("token", userData.accessToken);
        // subject is sent only when the order has a commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        // jelock is "1" when the order supports excess and "0" otherwise.
        params.put("jelock", order.supportExcess() ? "1" : "0");
        params.put("sdk_sign", buildSign(
                userData, order, PayManager.getInstance().getSession().signKey
        ));
        params.put("rtnType", "info");
        params.put("server", userData.server);
        params.put("body", configData.payInfo.body);
        return params;
    }

    private static String buildSign(UserModel userData, Order order, String salt) {
        String encName = userData.name;
        try {
            // The name is URL-encoded as UTF-8 for the signature only, since no name param is
            // sent; if encoding throws, the raw name is signed.
            encName = URLEncoder.encode(userData.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // substring(8, 24) keeps 16 characters, so the md5 result must be at least 24 characters
        // long.
        return Sign.md5(Encode.base64(
                new StringBuilder()
                        .append(salt)
                        .append("77")
                        .append(order.money())
                        .append(order.mark())
                        .append(userData.uid)
                        .append(encName)
                        .append(userData.accessToken)
        )).substring(8, 16 + 8);
    }
}
