package cn.m4399.operate;

import android.app.Activity;

/**
 * 定义单机游戏 sdk 接入需要实现的接口
 */
public class SingleGame {

    /**
     * The config is set on the operate center before init starts, so init runs with this game's
     * config. The listener is called once init finishes, whatever isExisted or user are.
     */
    public static void init(Activity topActivity, OperateConfig config, final OpeInitedListener listener) {

        OperateCenter.getInstance().setConfig(config);


        OperateCenter.getInstance().init(topActivity, new InitCallback() {
            @Override
            public void onInitFinished(boolean isExisted, User user) {
                // The existing-user flag and user object are dropped here; single-player callers
                // only learn that init ended.
                listener.onInitFinished();
            }
        });
    }


    public static String getVersion() {
        return OperateCenter.getVersion();
    }


    public static void recharge(Activity activity, Order order,
                                OperateCenter.OnRechargeFinishedListener onRechargeFinishedListener) {
        OperateCenter.getInstance().recharge(activity, order, onRechargeFinishedListener);
    }


    /**
     * Listeners are added through addDeliverListener, so each call adds one more listener and
     * keeps the earlier ones.
     */
    public static void setDeliveringGoodsListener(OnDeliveringGoodsListener listener) {
        PayManager.getInstance().addDeliverListener(listener);
    }

    /**
     * 检测升级
     *
     * @param activity 调用 SDK 的 Activity
     * @param callback 接收检测结果的回调
     */
    public static void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> callback) {
        SdkEntry.checkUpgrade(activity, callback);
    }

    /**
     * 下载更新包
     *
     * @param upgradeInfo {@code doCheck} 返回结果
     * @param progress    下载进度回调
     * @see #doCheck(Activity, UpgradeProgress)
     */
    public static void doDownload(UpgradeInfo upgradeInfo, UpgradeProgress<Void> progress) {
        SdkEntry.downloadUpgrade(upgradeInfo, progress);
    }

    /**
     * 安装
     *
     * @param upgradeInfo    upgradeInfo {@code doCheck} 返回结果
     * @param installAdapter 安装回调
     */
    public static void doInstall(UpgradeInfo upgradeInfo, UpgradeProgress<Void> installAdapter) {
        SdkEntry.installUpgrade(upgradeInfo, installAdapter);
    }

    /**
     * 充值成功后的发货回调接口，通过 {@link #setDeliveringGoodsListener} 设置。
     */
    public interface OnDeliveringGoodsListener {
        /**
         * The boolean return is passed back to the pay manager as the delivery outcome.
         */
        boolean onDelivering(OrderFinished order);
    }
}
