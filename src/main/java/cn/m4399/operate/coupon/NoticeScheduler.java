/*
 * Schedules and shows a VIP upgrade notice. startSchedule fetches a config whose comma-separated
 * "cycle" lists delays in seconds, then posts the shared hideRunnable on a main-thread handler
 * once per delay. Each run marks the request as no longer the first show and calls requestNotice.
 * A successful notice reply cancels every pending run and opens a VipUpgradeDialog; a failed
 * first-show reply hands off to CouponManager.requestPopup. The static requesting flag and
 * activity reference are shared by all instances and block a second schedule until the last delay
 * has passed.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeScheduler {
    private static final String URL_NOTICE
            = "https://m.api.example/openapiv2/boxVip-notice.html";

    /**
     * Static weak reference so the activity given to startSchedule can still be collected; every
     * instance shares it, and it is cleared once it has gone stale.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Bound to the main looper, so every scheduled request and the flag reset run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only until the first scheduled run. It decides whether connects is sent and whether a
     * failure falls back to the coupon popup, and it is passed to the dialog as its startup flag.
     */
    public boolean firstShow = true;
    /**
     * Static guard against overlapping schedules; set on start and cleared once the last cycle
     * delay has elapsed.
     */
    private static boolean requesting = false;

    /**
     * 每段时间发起一次请求，判断是否需要弹出弹窗
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before requesting, so scheduled replies omit connects and never trigger the
            // coupon popup fallback.
            firstShow = false;
            requestNotice();
        }
    };

    public void requestNotice() {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        if (firstShow) {
            // Stored connects value, or an empty string when nothing has been saved yet.
            params.put("connects", SdkPreference.get(CouponManager.getInstance().getConnectsKey(),
                    ""));
        }

        // Success is decided by NoticeInfo.isSuccess, which needs code 200 and a non-empty result.
        Request.post().api(URL_NOTICE).body(params).execute(NoticeInfo.class,
                new AlListener<NoticeInfo>() {
                    @Override
                    public void onFinished(AlResult<NoticeInfo> result) {
                        if (result.success()) {
                            // 已拿到数据，取消剩余的定时请求
                            handler.removeCallbacks(hideRunnable);
                            if (activityRef != null && AlChecker.isActivityValid(activityRef.get())) {
                                // 如果交互过程中，启动后的弹窗activity已经被销毁，使用最新的activity弹出
                                new VipUpgradeDialog(activityRef.get(), result.data(), firstShow)
                                        .show();
                            } else {
                                // Fallback when the scheduled activity is gone or was never set:
                                // the hub's current activity hosts the dialog, and the stale
                                // reference is cleared.
                                new VipUpgradeDialog(ProviderHub.getInstance().getActivity(),
                                        result.data(), firstShow).show();
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }
                        } else {
                            // 首次请求没有返回数据
                            if (firstShow) {
                                CouponManager.getInstance().requestPopup();
                            }
                        }
                    }
                });
    }

    /**
     * 启动定时逻辑，请求接口，看是否弹出VIP升级弹窗
     */
    public void startSchedule(Activity context) {
        // While a schedule is still pending, further calls do nothing.
        if (requesting) {
            return;
        }
        requesting = true;

        activityRef = new WeakReference<>(context);
        final HashMap<String, String> params = ProviderHub.getInstance().getParams();
        // Asks the label endpoint for the notice configuration identified by this key.
        params.put("key", "sdk_pay_vip_notice");
        Request.post().api("https://m.api.example/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> r) {
                        if (r.success()) {
                            // 按 cycle 中的秒数延时发起请求
                            String[] cycle = r.data().json().optString("cycle").split(",");
                            // Stays at -1 when cycle yields no non-empty entries, which marks an
                            // empty schedule.
                            long lastDelay = -1;
                            for (String c : cycle) {
                                c = c.trim();
                                if (c.length() == 0) {
                                    continue;
                                }
                                // Each trimmed entry is in seconds. For "5, 30,,60" the empty
                                // piece is skipped and the runnable is posted at 5000, 30000 and
                                // 60000 ms, leaving lastDelay at 60000.
                                lastDelay = Integer.parseInt(c) * 1000L;
                                // The same Runnable is posted once per delay, so the single
                                // removeCallbacks in the success branch drops every remaining run.
                                handler.postDelayed(hideRunnable, lastDelay);
                            }

                            // 最后一次请求时允许重新启动定时
                            if (lastDelay < 0) {
                                // Nothing was posted, so the guard is released at once.
                                requesting = false;
                            } else {
                                // A separate anonymous runnable that removeCallbacks does not
                                // touch, so the guard lasts until the last delay even if a notice
                                // arrived earlier.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requesting = false;
                                    }
                                }, lastDelay);
                            }
                        }
                    }
                });
    }

    /**
     * Notice payload: title, tips, a content array of grid cells, and an optional button with a
     * label and a URL.
     */
    static class NoticeInfo implements ResponseModel {
        String title;
        String buttonText;
        String buttonUrl;
        String tips;
        JSONArray content;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // buttonText and buttonUrl stay null when the reply has no button object.
            title = json.optString("title");
            tips = json.optString("tips");
            content = json.optJSONArray("content");
            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonText = button.optString("name");
                buttonUrl = button.optString("url");
            }
        }
    }
}
