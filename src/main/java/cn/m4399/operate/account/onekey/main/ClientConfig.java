/*
 * Parses the one-key login client config and steps through the carrier services to try. isSuccess
 * accepts a response only with status 200 and passing the JSONLint check on code 100 and a result
 * field. parse then reads each carrier's keys and api, the per-network service lists and an expiry
 * time. getServiceType picks the list for a network and returns its entry at p3rdIndex;
 * hasNextP3rd and nextP3rd advance through that list, and recycle rewinds it. currentServices is
 * set only by getServiceType, so hasNextP3rd is false until that has run.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client config of one-key login (passport-config): each carrier SDK's keys and token exchange
 * api, and for each network the services to try in order, with a separate list for new numbers.
 */
public class ClientConfig implements ResponseModel {
    private long expiredAt;
    private String cmId;
    private String cmKey;
    private String cmApi;
    private String ctKey;
    private String ctSecret;
    private String ctApi;
    private String cuKey;
    private String cuPublicKey;
    private String cuApi;
    private final List<String> newerCheckServices = new ArrayList<>();
    private final Map<String, List<String>> services = new HashMap<>();
    private final Map<String, List<String>> newerServices = new HashMap<>();
    private List<String> currentServices;
    private int p3rdIndex;

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return status == 200 && new JSONLint().same(100, "code").exist("result").on(data);
    }

    @Override
    public void parse(JSONObject data) {
        // The config lives "expire" seconds, one hour when not given.
        expiredAt = System.currentTimeMillis() + 1000L * data.optLong("expire", 3600);
        JSONObject cm = data.optJSONObject("cm");
        if (cm != null) {
            cmId = cm.optString("app_id");
            cmKey = cm.optString("app_key");
            cmApi = cm.optString("api");
        }
        JSONObject ct = data.optJSONObject("ct");
        if (ct != null) {
            ctKey = ct.optString("app_key");
            ctSecret = ct.optString("app_secret");
            ctApi = ct.optString("api");
        }
        JSONObject cu = data.optJSONObject("cu");
        if (cu != null) {
            cuKey = cu.optString("app_key");
            cuPublicKey = cu.optString("public_key");
            cuApi = cu.optString("api");
            // newer_check is read only inside the cu block, so without it enableNewerCheck is
            // false for every service.
            readList(cu.optJSONArray("newer_check"), newerCheckServices);
        }
        readServices(data.optJSONObject("services"), services);
        readServices(data.optJSONObject("newer_services"), newerServices);
    }

    /**
     * Each key of src becomes a network key mapped to its array as an ordered list; a key whose
     * value is not an array maps to an empty list, and put replaces any list stored for that key
     * before.
     */
    private static void readServices(JSONObject src, Map<String, List<String>> into) {
        if (src != null) {
            JSONArray names = src.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                List<String> list = new ArrayList<>();
                readList(src.optJSONArray(names.optString(i)), list);
                into.put(names.optString(i), list);
            }
        }
    }

    private static void readList(JSONArray src, List<String> into) {
        for (int i = 0; src != null && i < src.length(); i++) {
            into.add(src.optString(i));
        }
    }

    /**
     * At least one network must be in services; a config that has only newer_services counts as
     * invalid even before it expires.
     */
    boolean valid() {
        return !services.isEmpty() && System.currentTimeMillis() < expiredAt;
    }

    /**
     * The service to use for the network, from the new-number list when the number is new and that
     * list names the network; "" when no service is left.
     */
    String getServiceType(boolean newPhoneNo, String mnc) {
        // Example: services {"a": ["s1", "s2"]} with mnc "a" and p3rdIndex 1 gives "s2"; at index
        // 2, or for an mnc in neither map, the result is "".
        currentServices = newPhoneNo && newerServices.containsKey(mnc)
                ? newerServices.get(mnc) : services.get(mnc);
        return currentServices != null && p3rdIndex < currentServices.size()
                ? currentServices.get(p3rdIndex) : "";
    }

    boolean hasNextP3rd() {
        // With a two-entry list this is true at index 0 and false at index 1, i.e. true only while
        // another entry follows the current one.
        return currentServices != null && p3rdIndex + 1 < currentServices.size();
    }

    void nextP3rd() {
        // There is no bound check here; once the index passes the end, getServiceType returns "".
        p3rdIndex++;
    }

    /**
     * Starts again from the first service of each list.
     */
    void recycle() {
        // One index serves both maps, so a single rewind restarts whichever list getServiceType
        // picks next.
        p3rdIndex = 0;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    public String cuKey() {
        return cuKey;
    }

    public String cuPublicKey() {
        return cuPublicKey;
    }

    public String cuApi() {
        return cuApi;
    }

    public boolean enableNewerCheck(String service) {
        return newerCheckServices.contains(service);
    }

    @Override
    public String toString() {
        return "ClientConfig{" +
                "expiredAt=" + expiredAt +
                ", services=" + services +
                ", newerServices=" + newerServices +
                ", p3rdIndex=" + p3rdIndex +
                '}';
    }
}
