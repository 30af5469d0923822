/*
 * A static-only layer: every call is forwarded to the account, pay, upgrade, coupon, game box or
 * action part that does the work, and it keeps no state beyond two request codes. Some public
 * listeners are adapted on the way. The login listeners are wrapped into an AlListener of the user
 * model. Binding a phone parks the caller's listener in ProviderHub and answers through it on
 * failure. Several result-style calls answer 0 for success and 1 or 3 otherwise, with their own
 * messages.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.main.share.ShareController;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.Map;

/**
 * The one door from the public API (OperateCenter, SingleGame, OperateAction, the facades) into the
 * SDK's parts: each method hands the call on to the part that does the job its caller documents.
 */
public class SdkEntry {
    /**
     * The code AccountIntercept uses for a login.
     */
    private static final int CODE_LOGIN = 10;
    /**
     * The code of a switch of account.
     */
    private static final int CODE_SWITCH = 22;

    /**
     * Never instantiated; every member is static.
     */
    private SdkEntry() {
    }

    public static void init(Activity activity, OperateConfig config, OperateCenter.OnInitGlobalListener listener) {
        // OperateCenter keeps the listener; SdkInitializer reads it from there.
        SdkInitializer.initialize(activity, config);
    }

    public static boolean isInited() {
        return SdkInitializer.isInitialized();
    }

    // ---- accounts

    public static void login(Activity activity, OperateCenter.OnLoginFinishedListener listener) {
        // Login and switch both report through adapt, and differ only in the facade call and the
        // request code.
        AccountFacade.login(activity, CODE_LOGIN, adapt(listener));
    }

    public static void switchAccount(Activity activity, OperateCenter.OnLoginFinishedListener listener) {
        // Switching uses bindAccount, not login, tagged with CODE_SWITCH.
        AccountFacade.bindAccount(activity, CODE_SWITCH, adapt(listener));
    }

    public static void logout() {
        AccountFacade.logoutWithCallback(true);
    }

    public static User getUser() {
        return AccountFacade.currentUser();
    }

    public static boolean isLoggedIn() {
        return ProviderHub.getInstance().isUserValid();
    }

    /**
     * A result without user data still gives the listener a non-null, empty User. The success flag
     * and code come straight from the result.
     */
    private static AlListener<UserModel> adapt(final OperateCenter.OnLoginFinishedListener listener) {
        return new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                UserModel user = result.data();
                listener.onLoginFinished(result.success(), result.code(), user == null ? new User() : user.toUser());
            }
        };
    }

    // ---- codes, authentication and phone

    public static void useGiftCode(String code, String roleId, OpeResultListener listener) {
        // Gift codes are checked by PayService against the exclusive gift url; activity codes go
        // to LoginService instead.
        PayService.getInstance().send(code, roleId, listener);
    }

    public static void useActivityCode(String code, String roleId, OpeResultListener listener) {
        LoginService.getInstance().login(code, roleId, listener);
    }

    public static void authenticate(Activity activity, OpeResultListener listener) {
        new AuthManager().check(activity, listener);
    }

    public static void bindPhone(final Activity activity, OpeResultListener listener) {
        // Stored before binding starts, and read back in the failure branch to report to the
        // caller.
        ProviderHub.getInstance().setResultListener(listener);
        BindPhoneHelper.startBind(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                // On code 0 the bind page is opened and the caller is not told anything here.
                if (code == 0) {
                    HtmlFragment.Creator().clazz(BindPhoneFragment.class)
                            .title(Res.getString(Res.string("m4399_ope_bind_phone_title")))
                            .url(UrlConstants.BIND_PHONE_URL)
                            .start(activity, OperateActivity.class);
                } else {
                    ProviderHub.getInstance().getResultListener().onResult(code, message);
                }
            }
        });
    }

    public static void queryBindPhoneState(OpeResultListener listener) {
        UserModel user = ProviderHub.getInstance().getUserModel();
        // An invalid user gets 3 with the invalid-user message. Otherwise phoneBound 2 answers 0,
        // and any other value, such as 1, answers 1, both with an empty message.
        if (!user.isValid()) {
            listener.onResult(3, Res.getString(Res.string("m4399_ope_user_invalid")));
        } else {
            // UserModel: 2 means a phone is bound.
            listener.onResult(user.phoneBound == 2 ? 0 : 1, "");
        }
    }

    // ---- upgrade

    public static void checkUpgrade(Activity activity, UpgradeProgress<UpgradeInfo> progress) {
        // Only the progress callback is passed on; the activity is not used.
        UpgradeManager.checkForUpdate(progress);
    }

    /**
     * Downloads the apk or patch of the upgrade (OperateCenter.doDownload).
     */
    public static void downloadUpgrade(UpgradeInfo info, UpgradeProgress<Void> progress) {
        // info must be an UpgradeModel, or the cast throws ClassCastException; the same holds for
        // installUpgrade.
        UpgradeManager.downloadUpdate((UpgradeModel) info, progress);
    }

    /**
     * Installs the downloaded apk, merging a patch first (OperateCenter.doInstall).
     */
    public static void installUpgrade(UpgradeInfo info, UpgradeProgress<Void> progress) {
        UpgradeManager.installOrMerge((UpgradeModel) info, progress);
    }

    // ---- quit, share, comment, protocol

    public static void quitGame(Activity activity, OperateCenter.OnQuitGameListener listener) {
        // A quit implementation supplied through DLLImplApk takes precedence; without one the
        // built-in QuitGame decides.
        IOperate operate = DLLImplApk.singleton().getImplObject(IOperate.class);
        if (operate == null) {
            operate = new QuitGame();
        }
        operate.shouldQuitGame(activity, listener);
    }

    public static void shareGame(Activity activity) {
        ShareController.showShareDialog(activity);
    }

    /**
     * The game comment (OperateCenter.comment).
     */
    public static void comment(Activity activity) {
        ProviderHub.getInstance().commentProvider.checkAndShow(activity);
    }

    public static void gameProtocol(Activity activity, OperateConfig config, OpeResultListener listener) {
        GameProtocolDialog.show(activity, config, listener);
    }

    // ---- pay and coupons

    public static void cloudPay(Activity activity, Map<String, String> info,
                                OperateCenter.OnRechargeFinishedListener listener) {
        PayManager.getInstance().rechargeByCloud(activity, info, listener);
    }

    /**
     * The coupon area: a coupon used from the area or from a coupon popup ("use" instead of "get" once a game shows
     * the area) is told to success; the area asking to put the user out is told to error.
     */
    public static View getCouponView(Activity activity, String roleId, OpeResultListener success,
                                      OpeResultListener error) {
        // The success listener is set on CouponManager before the view is built, and is also
        // handed to the provider together with the error listener.
        CouponManager.getInstance().setListener(success);
        return ProviderHub.getInstance().couponViewProvider.getView(activity, roleId, error, success);
    }

    public static void refreshCouponView() {
        ProviderHub.getInstance().couponViewProvider.refreshCouponView();
    }

    // ---- extensions

    public static void showBall(Activity activity) {
        ProviderHub.getInstance().getFabController().attachActivity(activity);
    }

    public static void reportViolation(Activity activity, Map<String, String> params) {
        ComplaintHelper.showComplaintDialog(activity, params);
    }

    // ---- the game box

    public static void showActivityDetail(Activity activity, int activityId, String url) {
        // Each game box call builds a fresh launcher, picks one target and launches it on the
        // given activity.
        new GameBoxLauncher().forActivityDetail(activityId, url).launchOn(activity);
    }

    public static void showCoupon(Activity activity) {
        new GameBoxLauncher().forCoupon("").launchOn(activity);
    }

    public static void showGameCommentArea(Activity activity) {
        new GameBoxLauncher().forPublish().launchOn(activity);
    }

    public static void showGameDetail(Activity activity) {
        new GameBoxLauncher().forGameDetails().launchOn(activity);
    }

    public static void showGameForum(Activity activity) {
        new GameBoxLauncher().forGameForum().launchOn(activity);
    }

    public static void showGameForumDetail(Activity activity, int forumId) {
        new GameBoxLauncher().forPostDetail(0, forumId, "").launchOn(activity);
    }

    public static void showGift(Activity activity) {
        new GameBoxLauncher().forWelfare().launchOn(activity);
    }

    public static void startGameBox(Activity activity) {
        new GameBoxLauncher().forHomeTab().launchOn(activity);
    }

    public static void useGameMall(OpeResultListener listener) {
        OperateCenter center = OperateCenter.getInstance();
        // Answers 0 right after asking the store to open, or 3 when the game has no store; the
        // message is empty either way.
        if (center.hasGameStore()) {
            center.getGameStore().open();
            listener.onResult(0, "");
        } else {
            listener.onResult(3, "");
        }
    }

    // ---- operations

    public static int perform(String operation, Intent data) {
        // Returns whatever code ActionLauncher.resumeAction gives for the operation.
        return ActionLauncher.resumeAction(operation, data);
    }

    public static void startWechat(Activity activity, String extra, OpeResultListener listener) {
        ActionLauncher.openWechat(activity, extra, listener);
    }

    public static void startWeibo(Activity activity, String extra, OpeResultListener listener) {
        ActionLauncher.openWeiboProfile(activity, extra, listener);
    }

    public static void requestActionByKey(String extra, OpeResultListener listener) {
        ActionLauncher.requestActionByKey(extra, listener);
    }
}
