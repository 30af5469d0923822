/*
 * Coupon record filled from a server response through the ResponseModel hooks. isSuccess decides
 * whether a packet is usable, and parse then copies the known keys into the public fields.
 * createSample builds a random local coupon without any request.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Random;

import org.json.JSONObject;

public class Coupon2 implements ResponseModel {
    /**
     * 优惠券编号
     */
    public String couponId;
    /**
     * 优惠券类型
     */
    public int couponType;
    /**
     * 面额
     */
    public String quota;
    /**
     * 满减标准
     */
    public String minRecharge;
    /**
     * 优惠券标题
     */
    public String couponName;
    /**
     * 到期时间
     */
    public String expireTime;
    /**
     * 使用范围
     */
    public String limitGames;
    /**
     * 状态
     */
    public int status;

    public String tips;


    /**
     * Builds a random coupon with no server involved; each call draws new values.
     */
    public static Coupon2 createSample() {
        Coupon2 coupon = new Coupon2();
        float r = new Random().nextFloat();
        // nextFloat is in [0,1), so type 0 comes up about one time in five and type 1 otherwise.
        if (r > 0.8) {
            coupon.couponType = 0;
        } else {
            coupon.couponType = 1;
        }
        coupon.couponId = String.valueOf(System.currentTimeMillis());
        int q = new Random().nextInt(10);
        coupon.quota = String.valueOf(q);
        // The quota is 0..9 and the subtrahend is 0..4, so the threshold stays within 0..9; for
        // q=3 and a draw of 4, |3-4| gives 1.
        coupon.minRecharge = String.valueOf(Math.abs(q - new Random().nextInt(5)));
        coupon.couponName = coupon.quota + "元优惠券";
        // The expiry is ten seconds after the current time.
        coupon.expireTime = AlText.toDate(System.currentTimeMillis() + 10000, "yyyy-mm-dd");
        coupon.limitGames = "None";
        coupon.tips = "这是一张100000000元优惠券，但是需要充值20000000元才能使用";
        return coupon;
    }

    @Override
    public boolean isSuccess(int code, JSONObject unpack) {
        // The status code is ignored; a response counts as a success only when it carries a
        // "result" object.
        return (unpack.optJSONObject("result") != null);
    }

    @Override
    public void parse(JSONObject data) {
        // limitGames and status are not read here, so they keep whatever value they held before
        // parse was called.
        couponId = data.optString("id");
        couponType = data.optInt("type");
        quota = data.optString("quota", "");
        minRecharge = data.optString("min_recharge");
        couponName = data.optString("name", "");
        expireTime = data.optString("expire_time", "");
        tips = data.optString("tips", "");
    }

    @Override
    public String toString() {
        return "Coupon{" +
                "id='" + couponId + '\'' +
                ", name='" + couponName + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                '}';
    }
}
