/*
 * Static entry points that forward each call to the OperateFacade singleton with no checks of
 * their own. The deprecated methods keep their public names but call facade methods with other
 * names; for example isActivityEnabled returns isLoginVisible and openGameHub calls showRealName.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * 独家版中转类
 */
public class ExclusiveAgent {

    /**
     * Config and listener go to the facade in one call, unlike the entry classes that first set
     * the config on OperateCenter.
     */
    public static void init(Activity activity, OperateConfig config,
                            OnInitGlobalListener listener) {
        OperateFacade.getInstance().init(activity, config, listener);
    }

    @Deprecated
    public static boolean isActivityEnabled() {
        return OperateFacade.getInstance().isLoginVisible();
    }

    @Deprecated
    public static boolean isGameHubEnabled() {
        return OperateFacade.getInstance().isPanelShowing();
    }

    @Deprecated
    public static boolean isGiftEnabled() {
        return OperateFacade.getInstance().isSessionShowing();
    }

    @Deprecated
    public static boolean isHasActivity() {
        return OperateFacade.getInstance().isLoginShowing();
    }

    @Deprecated
    public static boolean isHasGift() {
        return OperateFacade.getInstance().isSessionReady();
    }

    @Deprecated
    public static void openActivityDetailById(Activity activity, String id) {
        OperateFacade.getInstance().showLogin(activity, id);
    }

    @Deprecated
    public static void openGameDetail(Activity activity) {
        OperateFacade.getInstance().showGameDetail2(activity);
    }

    @Deprecated
    public static void openGameHub(Activity activity) {
        OperateFacade.getInstance().showRealName(activity);
    }

    @Deprecated
    public static void openGiftDetailById(Activity activity, String id) {
        OperateFacade.getInstance().showSession(activity, id);
    }

    /**
     * useActivityCode and useGiftCode go to the facade's submitIfEnabled and sendSessionIfEnabled,
     * passing the id or code, the role id and the listener unchanged.
     */
    public static void useActivityCode(String activityId, String roleId,
                                       OpeResultListener listener) {
        OperateFacade.getInstance().submitIfEnabled(activityId, roleId, listener);
    }

    public static void useGiftCode(String code, String roleId, OpeResultListener listener) {
        OperateFacade.getInstance().sendSessionIfEnabled(code, roleId, listener);
    }

    /**
     * Adds nothing to OpeInitedListener, and it is a separate type from
     * OperateCenter.OnInitGlobalListener.
     */
    public interface OnInitGlobalListener extends OpeInitedListener {

    }
}
