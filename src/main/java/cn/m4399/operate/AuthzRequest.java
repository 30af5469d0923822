/*
 * Assembles the parameter object for an authorization call from an app id, version and payload,
 * and hands the app id to DigestProvider as the secret.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends DigestProvider {
    private String userCapaId;

    // Request parameters.
    private final String appId;
    private String funcType = "authz";
    private final String version;
    private final String data;

    public AuthzRequest(String appId, String version, String data) {
        this.appId = appId;
        this.version = version;
        this.data = data;
    }

    @Override
    public String getSecret() {
        return appId;
    }

    @Override
    public JSONObject getJsonParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ver", version);
            jsonObject.put("data", data);
            // userCapaId stays null until setUserCapaId is called, and org.json removes a key put
            // with a null value, so "userCapaid" is left out until then.
            jsonObject.put("userCapaid", userCapaId);
            jsonObject.put("funcType", funcType);


        } catch (JSONException ex) {
            // A JSONException only skips the remaining puts; the partly filled object is still
            // returned.
            ex.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    protected String digest(String requestStr) {
        return null;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setUserCapaId(String userCapaId) {
        this.userCapaId = userCapaId;
    }
}
