package cn.m4399.operate;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.spi.IGameStore;
import cn.m4399.operate.support.AlChecker;

import java.util.Map;

/**
 * 运营版中转类
 */
public class OperateCenter {

    private static OperateCenter instance;
    private OnInitGlobalListener initListener;
    private OperateConfig config;
    private IGameStore gameStore;

    private OperateCenter() {
    }

    /**
     * Logs and returns false for an invalid Activity, and callers then do nothing. No error
     * reaches the listener.
     */
    private static boolean checkActivity(Activity activity) {
        boolean valid = AlChecker.isActivityValid(activity);
        if (!valid) {
            Log.e(ProviderHub.ROOT_PACKAGE, "Activity cannot be null or isFinishing");
        }

        return valid;
    }

    /**
     * Lazily creates a single shared instance. The read after the block is outside the lock, but
     * once set the instance is never replaced.
     */
    public static OperateCenter getInstance() {
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    /**
     * 获取当前SDK版本
     *
     * @return 版本
     */
    public static String getVersion() {
        return ProviderHub.getVersion();
    }

    /**
     * 使用游戏礼包
     *
     * @param code     礼包码
     * @param roleId   游戏角色ID
     * @param listener 返回使用结果
     */
    public static void useGiftCode(String code, String roleId, OpeResultListener listener) {
        SdkEntry.useGiftCode(code, roleId, listener);
    }

    /**
     * 使用活动码
     *
     * @param code     活动码
     * @param roleId   游戏角色ID
     * @param listener 返回使用结果
     */
    public static void useActivityCode(String code, String roleId, OpeResultListener listener) {
        SdkEntry.useActivityCode(code, roleId, listener);
    }

    /**
     * 渠道用户补登帐号接入
     *
     * @param activity 当前调用的Activity
     * @param listener 接入结果
     */
    public void authenticate(Activity activity, final OpeResultListener listener) {
        SdkEntry.authenticate(activity, listener);
    }

    /**
     * 绑定手机号码（独家）
     *
     * @param activity 当前调用的Activity
     * @param listener 结果回调
     */
    public void bindPhone(Activity activity, OpeResultListener listener) {
        SdkEntry.bindPhone(activity, listener);
    }

    /**
     * 查询是否绑定手机(独家)
     *
     * @param listener 返回绑定结果
     */
    public void checkBindPhoneState(OpeResultListener listener) {
        SdkEntry.queryBindPhoneState(listener);
    }

    /**
     * 游戏评论
     *
     * @param activity 当前调用的Activity
     */
    public void comment(Activity activity) {
        SdkEntry.comment(activity);
    }

    /**
     * 检测游戏版本
     *
     * @param activity          当前调用的Activity
     * @param upgradeInfoListen 版本信息监听
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> upgradeInfoListen) {
        SdkEntry.checkUpgrade(activity, upgradeInfoListen);
    }

    /**
     * 下载APK
     *
     * @param info            下载信息
     * @param upgradeListener 下载回调
     */
    public void doDownload(UpgradeInfo info, UpgradeProgress<Void> upgradeListener) {
        SdkEntry.downloadUpgrade(info, upgradeListener);
    }

    /**
     * 安装APK
     *
     * @param info            安装信息
     * @param upgradeListener 安装回调
     */
    public void doInstall(UpgradeInfo info, UpgradeProgress<Void> upgradeListener) {
        SdkEntry.installUpgrade(info, upgradeListener);
    }

    /**
     * 游戏协议
     *
     * @param activity 当前调用的Activity
     * @param config   配置信息
     * @param listener 结果回调
     */
    public void gameProtocol(Activity activity, OperateConfig config,
                             OpeResultListener listener) {
        SdkEntry.gameProtocol(activity, config, listener);
    }

    public OperateConfig getConfig() {
        return config;
    }

    /**
     * 获取礼包、福利Area
     *
     * @param activity 当前调用的Activity
     * @param roleId   游戏角色id
     * @param success  使用成功的回调函数
     * @param error    使用失败的回调函数
     * @return 提供给游戏显示礼包或福利的视图
     */
    public View getCouponView(Activity activity, String roleId,
                              OpeResultListener success, OpeResultListener error) {
        return SdkEntry.getCouponView(activity, roleId, success, error);
    }

    /**
     * 获取当前运营版登陆帐号
     */
    public User getCurrentAccount() {
        return SdkEntry.getUser();
    }

    public IGameStore getGameStore() {
        return gameStore;
    }

    public final OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    public boolean hasGameStore() {
        return gameStore != null;
    }

    /**
     * 初始化
     *
     * @param activity 当前调用的Activity
     * @param listener 初始化结果监听
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        // Stores the listener before SdkEntry.init so that getOnInitGlobalListener returns it
        // during init. The config must be set beforehand with setConfig, or null is passed.
        this.initListener = listener;
        SdkEntry.init(activity, getConfig(), listener);
    }

    /**
     * 判断当前用户是否登陆
     *
     * @return true表示登陆，false表示未登录
     */
    public boolean isLogin() {
        return SdkEntry.isLoggedIn();
    }

    /**
     * 登陆接口
     *
     * @param activity 当前调用的Activity
     * @param listener 登陆结果的监听
     */
    public void login(Activity activity, OnLoginFinishedListener listener) {
        SdkEntry.login(activity, listener);
    }

    /**
     * 登出接口
     */
    public void logout() {
        SdkEntry.logout();
    }

    /**
     * 充值接口，进入充值中心
     *
     * @param activity  当前调用的Activity对象
     * @param amount    此次充值的充值金额
     * @param mark      订单标记
     * @param commodity 充值商品名称
     * @param listener  充值结果监听器
     */
    public void recharge(Activity activity, int amount, String mark, String commodity,
                         final OnRechargeFinishedListener listener) {
        recharge(activity, new Order(amount, mark).commodity(commodity), listener);
    }

    public void recharge(final Activity activity, final Order order,
                         final OnRechargeFinishedListener listener) {
        // Posts to the UI thread even when called from it. An invalid activity drops the request,
        // and the listener is never called.
        if (checkActivity(activity)) {
            // To ensure worked on UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayManager.getInstance().rechargeByOrder(activity, order, listener);
                }
            });
        }
    }

    /**
     * 云支付接口
     *
     * @param activity 当前调用的Activity
     * @param info     支付信息
     * @param listener 支付结果的监听
     */
    public void recharge(Activity activity, Map<String, String> info,
                         OnRechargeFinishedListener listener) {
        SdkEntry.cloudPay(activity, info, listener);
    }

    /**
     * 刷新礼包、福利Area
     */
    public void refreshCouponView() {
        SdkEntry.refreshCouponView();
    }

    /**
     * 举报(独家)
     *
     * @param app 当前调用的Activity
     * @param map 透传参数
     */
    public void reportViolation(Activity app, Map<String, String> map) {
        SdkEntry.reportViolation(app, map);
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public void setGameStore(IGameStore gameStore) {
        this.gameStore = gameStore;
    }

    /**
     * 设置服务器地址
     *
     * @param url 服务器地址
     */
    public void setServer(String url) {
        // The server is set only after a config exists and the provider context is ready. Earlier
        // calls are ignored silently.
        if (this.getInstance().getConfig() != null && ProviderHub.getInstance().isContextReady()) {
            AccountFacade.setServer2(url);
        }
    }

    /**
     * 分享接口
     *
     * @param activity 当前调用的Activity
     */
    public void share(Activity activity) {
        SdkEntry.shareGame(activity);
    }

    /**
     * 游戏退出接口
     *
     * @param activity 当前调用的Activity
     * @param callback 退出回调
     */
    public void shouldQuitGame(Activity activity,
                               final OnQuitGameListener callback) {
        SdkEntry.quitGame(activity, callback);
    }

    public void showActivityDetail(Activity activity, int actId, String url) {
        SdkEntry.showActivityDetail(activity, actId, url);
    }

    /**
     * 显示悬浮球
     *
     * @param activity 当前调用的Activity
     */
    public void showBall(Activity activity) {
        SdkEntry.showBall(activity);
    }

    /**
     * 打开优惠券
     *
     * @param activity 当前调用的Activity
     */
    public void showCoupon(Activity activity) {
        SdkEntry.showCoupon(activity);
    }

    /**
     * 打开玩家评论区（独家）
     *
     * @param activity 当前调用的Activity
     */
    public void showGameCommentArea(Activity activity) {
        SdkEntry.showGameCommentArea(activity);
    }

    /**
     * 打开游戏详情（独家）
     *
     * @param activity 当前调用的Activity
     */
    public void showGameDetail(Activity activity) {
        SdkEntry.showGameDetail(activity);
    }

    /**
     * 打开游戏论坛（独家）
     *
     * @param activity 当前调用的Activity
     */
    public void showGameForum(Activity activity) {
        SdkEntry.showGameForum(activity);
    }

    /**
     * 打开论坛详情（独家）。
     *
     * @param activity 当前调用的Activity
     * @param forumId  论坛ID
     */
    public void showGameForumDetail(Activity activity, int forumId) {
        SdkEntry.showGameForumDetail(activity, forumId);
    }

    /**
     * 显示礼包
     *
     * @param activity 当前调用的Activity
     */
    public void showGift(Activity activity) {
        SdkEntry.showGift(activity);
    }

    /**
     * 游戏盒子总入口（独家）
     *
     * @param activity 当前调用的Activity
     */
    public void startGameBox(Activity activity) {
        SdkEntry.startGameBox(activity);
    }

    /**
     * 切换账号接口
     *
     * @param activity 当前调用的Activity
     * @param listener 切换账号结果监听
     */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        SdkEntry.switchAccount(activity, listener);
    }

    /**
     * 游戏城
     *
     * @param listener 进入游戏城结果回调
     */
    public void useGameMall(OpeResultListener listener) {
        SdkEntry.useGameMall(listener);
    }

    public interface OnInitGlobalListener {

        void onInitFinished(boolean ok, User account);

        void onSwitchUserAccountFinished(boolean success, User account);

        void onUserAccountLogout(boolean logout);
    }

    public interface OnQuitGameListener extends IOperate.OnQuitGameListener {
    }

    /**
     * 登陆回调
     */
    public interface OnLoginFinishedListener {

        void onLoginFinished(boolean reloginFinished, int resultCode, User user);
    }

    /**
     * 充值回调
     */
    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean finished, int state, String msg);
    }

}
