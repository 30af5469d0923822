/*
 * Adapts the 4399 operate SDK to the union plugin bridge. It reads the game key at application
 * start and starts the SDK lazily on the first login. It then runs the SDK login, checks the
 * returned state and uid on a worker thread, and reports the result through the base class notify
 * methods. Init progress is tracked in mSDKInitState; a login that arrives while init is under way
 * is parked in mOnLoginEventChainListener and resumed by the init callback. Payment, logout and
 * exit go to the OperateCenter singleton once initSDK has set it, and an SDK logout or account
 * switch is passed to the game's logout listener or, without one, restarts the app.
 */
package com.zenteno.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.User;

import com.zenteno.sdk.union.api.OnExitListener;
import com.zenteno.sdk.union.api.PayInfo;
import com.zenteno.sdk.union.api.RoleInfo;
import com.zenteno.sdk.union.bridge.AbsSDKPlugin;
import com.zenteno.sdk.union.bridge.UserInfo;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**4399渠道插件*/
public class M4399SDKPlugin extends AbsSDKPlugin {

    /**
     * Filled from the "gameKey" entry of the channel params in onApplicationCreate and read by
     * initSDK; it stays null if that parse does not run or fails, and is "" if the key is absent,
     * since optString returns an empty string for a missing key.
     */
    private String gameKey;
    /**
     * Role and server IDs from the last non-null onReportRoleInfo, stored as "" when the report
     * gave null or empty values.
     */
    public String mCacheRoleId;
    public String mCacheServerId;
    private String mAppId;
    public String mAppSecret;
    /**
     * Holds the continuation of the most recent login; initChannelSDK overwrites it on each call,
     * so if two logins arrive while init is running, only the later one is resumed when
     * onInitFinished fires.
     */
    private OnEventChainListener mOnLoginEventChainListener;//登录后期处理事件链
    private OnExitListener mOnCpExitListener;

    public enum SDKInitState{
        /**未初始化*/UN_INIT,
        /**初始化中*/INIT_ING,
        /**初始化成功*/INIT_SUCCESS,
        /**初始化失败*/INIT_FAIL
    }

    /**
     * Moves from UN_INIT to INIT_ING in initChannelSDK(Activity) and to INIT_SUCCESS in the init
     * callback; INIT_SUCCESS lets later logins skip init and go straight to mOpeCenter.login.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;//SDK初始化状态
    /**
     * Null until initSDK runs, which happens only through login.
     */
    private OperateCenter mOpeCenter;
    public M4399SDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
        // Params are read only in the main process, so in other processes gameKey stays null; a
        // malformed params string is logged and likewise leaves gameKey unset.
        if (MainProcessUtil.isMainProcess(application)) {
            /** 读取渠道参数 */
            String sdkParamsStr = getSDKParams();
            try {
                JSONObject jonsdkParams = new JSONObject(sdkParamsStr);
                gameKey = jonsdkParams.optString("gameKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the built config to the singleton before calling init on it, and registers one
     * global listener that handles init completion, account logout and account switch.
     */
    private void initSDK(Activity activity){
        debug("initSDK->gameKey="+gameKey);
        mOpeCenter = OperateCenter.getInstance();
        OperateConfig opeConfig = new OperateConfig.Builder(activity)
                        //  是否开启调试模式（log等信息输出）
                        .setDebugEnabled(false)
                        .setGameKey(gameKey)
                        //  屏幕模式
                        .setOrientation(getOrientation())
                        //  popLogo样式与位置
                        .setPopLogoStyle(OperateConfig.PopLogoStyle.POPLOGOSTYLE_FOUR)
                        .setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT)
                        .compatNotch(true)
                        .build();
        // 将上面设置好的opeConfig，设置给SDK
        mOpeCenter.setConfig(opeConfig);
        //sdk初始化
        mOpeCenter.init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                debug("mOpeCenter.init->onInitFinished");
                // Marks init done and resumes whatever login is parked in
                // mOnLoginEventChainListener with result true, which leads on to mOpeCenter.login.
                mSDKInitState = SDKInitState.INIT_SUCCESS;
                if(mOnLoginEventChainListener!=null)mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
            }
            @Override
            public void onUserAccountLogout(boolean isLogin) {//注销登录的回调通知
                debug("mOpeCenter.init->onUserAccountLogout");
                // With a game logout listener the game handles the SDK logout itself; without one
                // the plugin restarts the app from the current activity.
                if(getOnSdkLogoutListener() !=null){
                    debug("LdSdkManger.logout->onSuccess->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(null);
                }else{
                    debug("LdSdkManger.logout->onSuccess->getOnSdkLogoutListener() is null");
                    restartApp(getCurrentActivity());
                }
            }
            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {//切换账号的回调通知
                debug("mOpeCenter.init->onSwitchUserAccountFinished");
                if(getOnSdkLogoutListener() !=null){
                    debug("LdSdkManger.logout->onSuccess->通知游戏登出");
                    getOnSdkLogoutListener().onLogout(null);
                }else{
                    debug("LdSdkManger.logout->onSuccess->getOnSdkLogoutListener() is null");
                    restartApp(getCurrentActivity());
                }
            }
        });
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    /**
     * This and the other lifecycle hooks down to onBackPressed only write a debug line.
     */
    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity,int requestCode, String[] permissions , int[] grantResults){
        debug("onRequestPermissionsResult");
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }


    @Override
    public void login(Activity activity) {
      debug("login");
      //先初始化SDK
      initChannelSDK(activity, new OnEventChainListener() {
          @Override
          public void onExecute(boolean result, String data) {
              if(result){
                  mOpeCenter.login(activity, new OperateCenter.OnLoginFinishedListener() {
                      @Override
                      public void onLoginFinished(boolean success, int resultCode, User user) {//收到登录回调
                          debug("login->onLoginFinished success="+success+",resultCode="+resultCode+",user="+user.toString());
                          if(success){
                              // The SDK user's state and uid are what tokenCheck sends for
                              // verification, under the keys "state" and "uid".
                              String token = user.getState();
                              String openId = user.getUid();
                              // 校验登录信息
                              tokenCheck(token, openId);
                          }else{
                              notifyLoginFailed("登录失败");
                          }
                      }
                  });
              }else{
                  notifyLoginFailed(data);
              }
          }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        // mOpeCenter is set only by initSDK, so logout before the first login does nothing.
        if(mOpeCenter == null) return;
        mOpeCenter.logout();
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        debug("pay");
        String sPayData = payInfo.getServerPayData();
        // TextUtils.isEmpty rejects both null and "" server pay data before any JSON parsing.
        if(TextUtils.isEmpty(sPayData)){
            notifyPayFailed("server pay data is null");
            return;
        }
        try {
            JSONObject jonPayInfo = new JSONObject(sPayData);
            // From the server pay data, "attach" becomes the order number and "money" the amount;
            // for {"attach":"A1","money":"6"} the order is Order(6, "A1"). A value that is not a
            // whole number, such as "6.00", or a missing "money" read as "", makes
            // Integer.parseInt throw NumberFormatException, which the catch turns into a pay
            // failure.
            String out_trade_no = jonPayInfo.optString("attach");
            String amount = jonPayInfo.optString("money");
            String productName = "游戏充值";
                   productName = !TextUtils.isEmpty(payInfo.getProductName())?payInfo.getProductName():productName;
            String productId = !TextUtils.isEmpty(payInfo.getProductId())?payInfo.getProductId():"";//可选
            String serverId = !TextUtils.isEmpty(payInfo.getServerId())?payInfo.getServerId():"";//可选
            String serverName = !TextUtils.isEmpty(payInfo.getServerName())?payInfo.getServerName():"";
            String roleId = !TextUtils.isEmpty(payInfo.getRoleId())?payInfo.getRoleId():"";
            String roleName = !TextUtils.isEmpty(payInfo.getRoleName())?payInfo.getRoleName():"";
            String roleLevel = !TextUtils.isEmpty(payInfo.getRoleLevel())?payInfo.getRoleLevel():"";
            /**调用渠道SDK支付接口发起支付*/
            Order order = new Order(Integer.parseInt(amount), out_trade_no)
                    .supportExcess(false)
                    .commodity(productName);
            mOpeCenter.recharge(activity, order, new OperateCenter.OnRechargeFinishedListener() {
                @Override
                public void onRechargeFinished(boolean success, int resultCode, String msg) {//收到支付回调
                    debug("mOpeCenter.recharge->onRechargeFinished success="+success+
                            ",resultCode="+resultCode+",msg="+msg);
                    if(success){
                        notifyPaySuccess();
                    }else{
                        notifyPayFailed("支付失败msg："+msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            debug("pay->catch->"+e.getMessage());
            // Reports the exception message, or a generic text when the exception carries none.
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage())?e.getMessage():"支付失败.");
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        // A null report is only logged; nothing is cached or forwarded.
        if(roleInfo != null){
            debug("LdSdkManger.onReportRoleInfo->"+roleInfo.getType());
        }else{
            debug("LdSdkManger.onReportRoleInfo->roleInfo is null");
            return;
        }
        /**缓存上报的服部ID和角色ID*/
        mCacheRoleId = !TextUtils.isEmpty(roleInfo.getRoleId())?roleInfo.getRoleId():"";
        mCacheServerId = !TextUtils.isEmpty(roleInfo.getServerId())?roleInfo.getServerId():"";
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onCpExitListener) {
        debug("退出");
        this.mOnCpExitListener = onCpExitListener;
        // The exit listener is stored but not called here; when the SDK answers shouldQuit=true,
        // all activities finish and the process is killed, and when it answers false nothing
        // happens. Before the first login the SDK is not started and has no quit dialog, so the
        // game quits at once.
        if(mOpeCenter == null){
            finishAllActivity();
            killProcess();
            return;
        }
        mOpeCenter.shouldQuitGame(activity, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean shouldQuit) {//实现该接口后，将在此处收到结果的回调通知
                debug("mOpeCenter.shouldQuitGame->onQuitGame shouldQuit="+shouldQuit);
                if(shouldQuit){//退出收到回调退出应用
                    finishAllActivity();
                    killProcess();
                }
            }
        });
    }

    /**
     * Runs tokenVerify on a new thread and reads its return there. A null response, a failed
     * response or any exception all end in notifyLoginFailed, and only a successful response sets
     * the current user before notifyLoginSuccess.
     */
    private void tokenCheck(String token, String openId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> params = new Hashtable<>();
                    params.put("state", token);
                    params.put("uid", openId);
                    TokenVerifyResponse verifyResp = tokenVerify(getCurrentActivity(), "", params);
                    if(verifyResp != null){
                        if(verifyResp.isSuccess()){
                            // The current user is set before the success notice, so code handling
                            // the notice can already read it.
                            UserInfo userInfo = createUsdkUserInfo(verifyResp);
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        }else {
                            notifyLoginFailed(verifyResp.getRespMsg());
                        }
                    }else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * Records the listener first so that an init already under way can resume it. INIT_SUCCESS
     * resumes at once, INIT_ING only logs and waits for onInitFinished, and any other state starts
     * init.
     */
    private void initChannelSDK(Activity activity, OnEventChainListener onEventChainListener){
        mOnLoginEventChainListener = onEventChainListener;
        if(mSDKInitState == SDKInitState.INIT_SUCCESS){
            if(onEventChainListener !=null)onEventChainListener.onExecute(true, "渠道SDK已初始化成功");
        }else {
            if(mSDKInitState == SDKInitState.INIT_ING){
                debug("渠道SDK正在初始化，请稍候");
            }else{
                initChannelSDK(activity);
            }
        }
    }

    private void initChannelSDK(Activity activity){
        // The state becomes INIT_ING before initSDK, so a login arriving while init is pending
        // waits instead of starting a second init.
        mSDKInitState = SDKInitState.INIT_ING;
        initSDK(activity);
    }

    /**上报角色的等级等信息*/
    private void reportRoleInfo(RoleInfo roleInfo){
        // Nothing is done for a null role or when there is no current activity.
        if(roleInfo == null || getCurrentActivity() == null){
            return;
        }
        String serverId = !TextUtils.isEmpty(roleInfo.getServerId())?roleInfo.getServerId():"";
        String serverName = !TextUtils.isEmpty(roleInfo.getServerName())?roleInfo.getServerName():"";
        String roleId = !TextUtils.isEmpty(roleInfo.getRoleId())?roleInfo.getRoleId():"";
        String roleName = !TextUtils.isEmpty(roleInfo.getRoleName())?roleInfo.getRoleName():"";
        String roleLevel = !TextUtils.isEmpty(roleInfo.getRoleLevel())?roleInfo.getRoleLevel():"";
        String rolePower = !TextUtils.isEmpty(roleInfo.getRolePower())?roleInfo.getRolePower():"";
    }

    /**
     * Returns true only if every char passes Character.isDigit, which also accepts non-ASCII
     * digits. For example, "123" gives true and "12a" false; an empty string gives true since the
     * loop never runs, and null throws NullPointerException.
     */
    public static boolean isPureNumber(String str){
        for(int i=0;i<str.length();i++){
            if(Character.isDigit(str.charAt(i))==false){
                return false;
            }
        }
        return true;
    }
}
