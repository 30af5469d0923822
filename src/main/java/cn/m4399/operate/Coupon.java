package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * A coupon of the user. Paying with it locks it to the order on the server, which then gives the
 * mark of the order; a payment that fails unlocks it again.
 */
public class Coupon {
    private static final String LOCK_URL = "https://m.coupon-api.example/openapiv2/gbcoupon-lock.html";
    private static final String UNLOCK_URL = "https://m.coupon-api.example/openapiv2/gbcoupon-unlock.html";

    public String id;
    public String name;
    public String iconTitle;
    public String expireTime;
    public int quota;
    public int minRecharge;
    public int iconType;
    /**
     * False until fromJson reads it. A missing useable field reads as usable.
     */
    private boolean usable;

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        id = json.optString("id");
        name = json.optString("name");
        iconTitle = json.optString("icon_title");
        expireTime = json.optString("expire_time");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        iconType = json.optInt("icon_type");
        usable = json.optInt("useable", 1) == 1;
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * True when the coupon alone pays the whole money.
     */
    public boolean isApplicableTo(int money) {
        // Example: with quota 50 and minRecharge 10, money 30 qualifies, 5 is below the threshold
        // and 60 is above the quota.
        return usable && money >= minRecharge && quota >= money;
    }

    /**
     * Lock and unlock send the same fields: the user state, coupon id, order mark and assigned
     * money.
     */
    private Map<String, String> params(String mark, int assign) {
        Map<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("cid", id);
        params.put("mark", mark);
        params.put("money", String.valueOf(assign));
        return params;
    }

    /**
     * Locks the coupon to the order and gives the order mark the server returns.
     */
    public void requestOrder(String mark, int assign, final AlListener<String> listener) {
        Request.post().api(LOCK_URL).loggable(PayManager.LOG).body(params(mark, assign))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // The answer's result object, which holds the mark, is what the model keeps.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(new AlResult<>(AlResult.OK, result.data().json().optString("mark")));
                        } else {
                            // Any failure, or a success whose code is not 200, comes back as code
                            // 3 with the server message and no mark.
                            listener.onFinished(new AlResult<String>(3, false, result.message()));
                        }
                    }
                });
    }

    /**
     * Releases the coupon locked to the order of the mark; nothing was locked without a mark.
     */
    public void unlock(String mark, int assign, int status) {
        // Returns before any request when there is no mark.
        if (mark == null) {
            return;
        }
        Map<String, String> params = params(mark, assign);
        // Unlock adds the status to the lock fields and does not wait for the answer.
        params.put("status", String.valueOf(status));
        Request.post().api(UNLOCK_URL).loggable(PayManager.LOG).body(params).commit();
    }

    @Override
    public String toString() {
        return "Coupon{" +
                "id='" + id + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", usable=" + usable +
                '}';
    }
}
