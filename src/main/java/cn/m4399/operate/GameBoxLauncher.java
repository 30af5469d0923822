/*
 * Builds an Intent that opens a page in a companion app. When no app handles it, the launch falls
 * back to an in-app HTML dialog or a download prompt. Callers chain one for* method, which
 * replaces the pending intent and may set the fallback targetUrl and title, then add optional
 * setters and finish with launchOn, launchApp or startOrFallback. Builders read user and game data
 * from the ProviderHub singleton at the moment they run, so the intent carries the session as it
 * was then. launchOn tries the intent first, then HTML, then the download prompt.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * 唤起盒子。
 */
public class GameBoxLauncher {
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action" +
            ".FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * 详情页的选项卡：首页
     */
    private static final int TAB_HOME = 0;
    /**
     * 详情页的选项卡：游戏攻略
     */
    private static final int TAB_STRATEGY = 1;
    /**
     * Used both as the publish-source extra in buildPostPublishIntent and, through forPublish, as
     * a tab index.
     */
    private static final int PUBLISH_FROM_FORUM = 3;
    /**
     * 详情页的选项卡：福利
     */
    private static final int TAB_WELFARE = 4;

    /**
     * Only the last for* call counts, because each one overwrites this field; title and targetUrl
     * keep earlier values unless that call replaces them.
     */
    private Intent intent;
    /**
     * Value handed to GameBoxDownloader when no intent launches; it is read from the downloader
     * config when each instance is created, and most for* methods replace it.
     */
    private String targetUrl = GameBoxDownloader.getConfig().downloadAskMsg;
    /**
     * Set only by forToolWebview; in the HTML branch it selects the tool orientation key and takes
     * precedence over htmlDialogLandscape.
     */
    private boolean useToolDialog;
    private boolean htmlDialogLandscape;
    private CharSequence title;
    /**
     * Used only when the intent is null or unresolvable; an empty value skips the HTML branch
     * entirely.
     */
    private String htmlContent;
    /**
     * Null until setTrace or setTraceRes runs; launchOn attaches it as an intent extra and also
     * passes it to the download fallback.
     */
    private String externalTrace;

    /**
     * Pinned to the companion package and carrying the user's uid, token and device id, so the
     * publisher can act for the current user; the image path is passed through unchanged.
     */
    private Intent buildPublishIntent(String shareImagePath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("game_id", sessionProvider().getConfigData().boxInfo.gameId);
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("device_id", sessionProvider().deviceId());
        intent.putExtra("share_img_path", shareImagePath);
        return intent;
    }

    /**
     * Lets callers test whether the companion package handles an action before choosing a for*
     * method.
     */
    public static boolean isActionInstalled(String action) {
        return AlChecker.isActionSupported(action, "com.m4399.gamecenter");
    }

    private Intent buildVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        return intent;
    }

    /**
     * The current game's id goes in as a string here, while the tab, zone and forum builders put
     * it as an int.
     */
    public GameBoxLauncher forGameDetails() {
        intent = buildGameDetailIntent(String.valueOf(sessionProvider().getConfigData().boxInfo.gameId));
        return this;
    }

    public GameBoxLauncher setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
        return this;
    }

    /**
     * The title is used only if the HTML branch runs; the intent opens the strategy tab of the
     * current game.
     */
    public GameBoxLauncher forGameStrategy() {
        title = Res.getString(Res.string("m4399_ope_game_box_strategy"));
        targetUrl = GameBoxDownloader.getConfig().raidersMsg;
        intent = buildTabIntent(TAB_STRATEGY);
        return this;
    }

    public GameBoxLauncher forVip() {
        intent = buildVipIntent();
        return this;
    }

    public GameBoxLauncher forHomeTab() {
        targetUrl = GameBoxDownloader.getConfig().websiteMsg;
        intent = buildTabIntent(TAB_HOME);
        return this;
    }

    public GameBoxLauncher forWelfare() {
        targetUrl = GameBoxDownloader.getConfig().giftBagMsg;
        intent = buildTabIntent(TAB_WELFARE);
        return this;
    }

    private Intent buildForumsIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", sessionProvider().getConfigData().boxInfo.gamehubId);
        intent.putExtra("forums_id", sessionProvider().getConfigData().boxInfo.forumsId);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("game_id", sessionProvider().getConfigData().boxInfo.gameId);
        intent.putExtra("device_id", sessionProvider().deviceId());
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        return intent;
    }

    private Intent buildPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // A failure while reading the hub id is printed and skipped, so the intent is still built
        // without that extra.
        try {
            intent.putExtra("intent.extra.gamehub.id", sessionProvider().getConfigData().boxInfo.gamehubId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", sessionProvider().getConfigData().boxInfo.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", PUBLISH_FROM_FORUM);
        return intent;
    }

    public GameBoxLauncher setHtmlLandscape(boolean landscape) {
        htmlDialogLandscape = landscape;
        return this;
    }

    public GameBoxLauncher forGift(int giftId) {
        intent = buildGiftIntent(giftId);
        return this;
    }

    public GameBoxLauncher forZoneTopic() {
        targetUrl = GameBoxDownloader.getConfig().forumMsg;
        intent = buildZoneTopicIntent();
        return this;
    }

    /**
     * Opens the home tab of the given game rather than the current one.
     */
    public GameBoxLauncher forGameTab(int gameId) {
        targetUrl = GameBoxDownloader.getConfig().websiteMsg;
        intent = buildGameDetailTab(TAB_HOME, gameId);
        return this;
    }

    public GameBoxLauncher forGameForum() {
        title = Res.getString(Res.string("m4399_ope_game_box_game_forum"));
        targetUrl = GameBoxDownloader.getConfig().forumMsg;
        intent = buildForumsIntent();
        return this;
    }

    public GameBoxLauncher forPublishImage(String shareImagePath) {
        intent = buildPublishIntent(shareImagePath);
        return this;
    }

    public GameBoxLauncher forGamePost() {
        intent = buildPostPublishIntent();
        targetUrl = GameBoxDownloader.getConfig().qa;
        return this;
    }

    public GameBoxLauncher forPostDetail(int postId, int forumId, String from) {
        targetUrl = GameBoxDownloader.getConfig().forumMsg;
        intent = buildPostDetailIntent(postId, forumId, from);
        return this;
    }

    public GameBoxLauncher setTraceRes(int resId) {
        // Wraps the resolved resource string in a TextBuilder so it produces the same trace format
        // as setTrace.
        externalTrace = new TextBuilder()
                .append(Res.getString(resId)).build();
        return this;
    }

    /**
     * The intent is not pinned to a package, so any installed app that handles the URL can take
     * it; launchOn's support check decides whether it launches.
     */
    public GameBoxLauncher forViewUrl(String url) {
        intent = buildViewIntent(url);
        return this;
    }

    /**
     * Not pinned to a package, so resolution depends on which apps declare the router action.
     */
    private Intent buildActivityDetailIntent(int activityId, String activityUrl) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", activityId);
        intent.putExtra("intent.extra.activity.url", activityUrl);
        return intent;
    }

    private Intent buildGiftIntent(int giftId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        return intent;
    }

    private Intent buildGameDetailIntent(String gameId) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", sessionProvider().deviceId());
        return intent;
    }

    public GameBoxLauncher forActivityDetail(int activityId, String activityUrl) {
        intent = buildActivityDetailIntent(activityId, activityUrl);
        return this;
    }

    /**
     * Shows a no-gift toast when the action is the game-details one, but still builds and keeps
     * that action's intent, so the details page opens.
     */
    public GameBoxLauncher forGiftDetail(String action) {
        if (action.contains("GAME_DETAILS")) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_no_gift"));
        }
        title = Res.getString(Res.string("m4399_ope_game_box_gift"));
        targetUrl = GameBoxDownloader.getConfig().giftBagMsg;
        intent = buildActionIntent(action);
        return this;
    }

    public GameBoxLauncher forPublish() {
        // Passes PUBLISH_FROM_FORUM (3) to the tab builder as the tab index for the current game.
        intent = buildTabIntent(PUBLISH_FROM_FORUM);
        return this;
    }

    public GameBoxLauncher forCreatorCenter() {
        intent = buildCreatorIntent();
        return this;
    }

    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", sessionProvider().getConfigData().boxInfo.gameId);
        return intent;
    }

    public GameBoxLauncher forCoupon(String couponId) {
        intent = buildCouponIntent(couponId);
        targetUrl = GameBoxDownloader.getConfig().couponTip;
        return this;
    }

    /**
     * Posts to the UI thread because each branch either shows a dialog or starts an activity.
     * Example: launchApp with the companion app absent gives a null intent; with no HTML content
     * the download branch then shows the empty-description targetUrl.
     */
    public void launchOn(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && AlChecker.isIntentSupported(intent)) {
                    // The trace is added here at launch time, so setTrace can be called before or
                    // after the for* method.
                    intent.putExtra("intent_external_trace", externalTrace);
                    // The result is discarded; launchIntent already shows its own toasts for
                    // failures.
                    launchIntent(activity, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> nothing) {
                        }
                    });
                    // Called with false whatever launchIntent reported, right after it returns.
                    onDismissed(false);
                } else if (!TextUtils.isEmpty(htmlContent)) {
                    // The tool flag is checked first, so a tool webview opens with the tool
                    // orientation even when landscape was also set.
                    if (useToolDialog) {
                        HtmlOrientation.startWithOrientationParam(
                                activity, title, htmlContent, "toolHtmlDialogOrientation"
                        );
                    } else if (htmlDialogLandscape) {
                        HtmlOrientation.startWithOrientationParam(
                                activity, title, htmlContent, "htmlDialogOrientation"
                        );
                    } else {
                        new HtmlFullScreenDialog(activity, htmlContent, new AbsDialog.Builder().title(title)).show();
                    }
                    onDismissed(true);
                } else {
                    // This branch calls no onDismissed hook.
                    new GameBoxDownloader().openDownloadWithTip(activity, targetUrl, false,
                            externalTrace);
                }
            }
        });
    }

    /**
     * Reports OK only after startActivity returns. If the activity check fails, nothing starts and
     * BAD comes with a toast. Any exception, such as no activity found for the intent, is logged,
     * toasted, sent as an event and gives BAD.
     */
    private void launchIntent(Activity activity, AlListener<Void> listener) {
        ActionLauncher.logger.v("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());

        try {
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                // Overrides the pending Activity transition by the specified animation resource ids.
                AlContext.Options options = AlContext.options();
                // The activity launched should overrides the animation resources.
                //noinspection deprecation
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                // Result: ok.
                listener.onFinished(AlResult.OK);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_game_box_start_error_activity"));
                ActionLauncher.logger.w("page error, retry later");
                // Result: bad.
                listener.onFinished(AlResult.BAD);
            }
        } catch (Exception e) {
            ActionLauncher.logger.e("gamebox launch app failed {0}", e.getMessage());
            ActivityExt.toast(Res.string("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new EventReport()
                    .event("operate.gamebox.launch_app")
                    .intent(intent)
                    .error(e)
                    .from(activity.getClass().getSimpleName())
                    .report();
            // Result: bad.
            listener.onFinished(AlResult.BAD);
        }
    }

    private Intent buildCreatorIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        return intent;
    }

    /**
     * Each builder line fetches the singleton again, so every extra reflects the session state at
     * build time.
     */
    private ProviderHub sessionProvider() {
        return ProviderHub.getInstance();
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    private Intent buildViewIntent(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private Intent buildActionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        intent.putExtra("game_id", sessionProvider().getConfigData().boxInfo.gameId);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("device_id", sessionProvider().deviceId());
        return intent;
    }

    public GameBoxLauncher setTrace(TextBuilder builder) {
        externalTrace = builder.build();
        return this;
    }

    public void launchApp(Activity activity) {
        targetUrl = GameBoxDownloader.getConfig().emptyDescription;
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, which sends launchOn to the HTML or download branch.
        intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        launchOn(activity);
    }

    public GameBoxLauncher forToolWebview(int toolId, String title, String url) {
        // Turns on the tool-dialog path for the HTML fallback; that flag stays on even if a later
        // for* call replaces the intent.
        useToolDialog = true;
        intent = buildToolWebIntent(toolId, title, url);
        return this;
    }

    public GameBoxLauncher forVideoPublish(String cover, String videoPath,
                                           String videoCover, long videoSize, int duration) {
        intent = buildVideoPublishIntent(cover, videoPath, videoCover,
                videoSize, duration);
        return this;
    }

    /**
     * Unlike launchOn, this runs on the caller's thread, attaches no trace extra and calls no
     * onDismissed hook. The listener is passed only to launchIntent, and the fallback uses a fixed
     * publish-source resource instead of externalTrace.
     */
    public void startOrFallback(Activity activity, AlListener<Void> listener) {
        // Prefer use intent
        if (intent != null && AlChecker.isIntentSupported(intent)) {
            launchIntent(activity, listener);
            return;
        }

        // Go to 4399 game box.
        new GameBoxDownloader()
                .openDownload(activity, targetUrl, false, Res.string("m4399_ope_game_box_from_publish"));
    }

    /**
     * Targets the current game's details page by its int id.
     */
    private Intent buildTabIntent(int tab) {
        return buildGameDetailTab(tab, sessionProvider().getConfigData().boxInfo.gameId);
    }

    /**
     * The tab extra picks which details tab opens; the intent is not pinned to a package.
     */
    private Intent buildGameDetailTab(int tab, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tab);
        return intent;
    }

    private Intent buildPostDetailIntent(int postId, int forumId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumId);
        // The source extra is left out when from is null or empty.
        if (AlText.nonEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }

        return intent;
    }

    /**
     * The activity URL is percent-encoded with the platform default charset, so it survives as one
     * query value. Example: id 7 and url "a/b?c=1" give id=7&url=a%2Fb%3Fc%3D1.
     */
    private Intent buildActivityUrlIntent(int activityId, String activityUrl) {
        String url = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s", activityId,
                URLEncoder.encode(activityUrl));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", sessionProvider().getConfigData().gameInfo.clientId);
        intent.putExtra("game_id", sessionProvider().getConfigData().boxInfo.gameId);
        intent.putExtra("uid", sessionProvider().getUserModel().uid);
        intent.putExtra("access_token", sessionProvider().getUserModel().accessToken);
        intent.putExtra("device_id", sessionProvider().deviceId());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    private Intent buildToolWebIntent(int toolId, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // -1 means no tool id, so the extra is left out; a null title is likewise omitted.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }

        intent.putExtra("intent.extra.webview.url", url);

        return intent;
    }

    /**
     * Combines current game data from the session with the caller's media fields; cover is sent as
     * the game icon extra.
     */
    private Intent buildVideoPublishIntent(String cover, String videoPath, String videoCover,
                                           long videoSize, int duration) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", sessionProvider().getConfigData().boxInfo.gameId);
        intent.putExtra("intent.extra.game.name", sessionProvider().getConfigData().gameInfo.gameName);
        intent.putExtra("intent.extra.game.icon", cover);
        intent.putExtra("intent.extra.gamehub.id", sessionProvider().getConfigData().boxInfo.gamehubId);
        intent.putExtra("intent.extra.game.forums.id", sessionProvider().getConfigData().boxInfo.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_cover", videoCover);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    /**
     * Hook for subclasses. launchOn calls it with false after an intent launch and with true after
     * the HTML dialog. The download branch and startOrFallback never call it.
     */
    protected void onDismissed(boolean dialogOpened) {

    }
}
