/*
 * Turns an action URL into one in-app action by testing its prefix: copying text to the clipboard,
 * opening feedback, showing a customer-service or auth page, launching a game-box screen through
 * GameBoxLauncher, or, when no prefix matches, loading the URL in a full-screen web page.
 * Parameters such as titles, ids and orientation are cut out of the URL string with plain
 * substring and replace calls, not a URI parser. handleUrlWithCallback sits in front of handleUrl
 * and handles one prefix itself before delegating.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Helper for handling action URLs.
 */
public class UrlRouter {
    /**
     * The branches are tested in order and the first matching prefix wins, so a URL runs exactly
     * one action. The url must not be null, since startsWith is called on it directly.
     */
    public static void handleUrl(Activity activity, Object notation, String url) {
        String title;

        if (url.startsWith("copy:")) {
            // The tail of url is the text that will be copied to clipboard.
            AlText.writeClipboard(url.replace("copy:", ""));
            ActivityExt.toast(Res.string("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // The fullscreen flag is true if "fullscreen" appears anywhere in the URL, not only
            // after the prefix.
            FeedbackFragment.launch(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            boolean isOldCS = url.startsWith("jump-to-server:");
            title = Res.getString(Res.string("m4399_ope_index_customer_service_web_title"));
            String tempUrl = url.replace(isOldCS ? "jump-to-server:" : "jump-to-54-server:", "");

            if (url.contains("&title=")) {
                title = url.substring(url.indexOf("&title=")).replace("&title=", "");
                title = title.indexOf("&") > 0 ? title.substring(0, title.indexOf("&")) : title;

                if (isOldCS) {
                    tempUrl = tempUrl.replace("&title=" + title, "");
                }
            }

            HtmlFullScreenFragment54
                    .newCreator()
                    .clazz(isOldCS || Device.SDK_INT < 23
                            ? HtmlFullScreenFragment.class
                            : HtmlFullScreenFragment54.class)
                    .title(title)
                    .url(tempUrl)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forGameForum()
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forGameStrategy()
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forZoneTopic()
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-gift")) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forGift(ProviderHub.getInstance().getConfigData().gameBox.giftPage)
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forHomeTab()
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            String param = url.replace("jump-to-post-detail:", "");
            // The text after the prefix must be a whole integer post id; anything else makes
            // parseInt throw out of this method.
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forPostDetail(Integer.parseInt(param), ProviderHub.getInstance().getConfigData().boxInfo.forumsId, "extra_a_label_click")
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String param = url.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forCoupon(param)
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            String param = url.replace("jump-to-game-box-activies:", "");

            // The activity id comes from the last path segment without ".html", so
            // ".../detail/123.html" gives 123. The full address is passed along as well.
            new GameBoxLauncher()
                    .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                    .forActivityDetail(Integer.parseInt(Uri.parse(param).getLastPathSegment().replace(".html", "")), param)
                    .launchOn(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // Any parse or slicing failure in this branch is printed and swallowed, so nothing is
            // launched.
            try {
                String param = url.replace("jump-to-game-box-tool:", "");
                String tempUrl;
                String toolId;
                if (url.contains("&game-box-tool-id=")) {
                    tempUrl = param.substring(0, param.indexOf("&game-box-tool-id="));
                    toolId = param.substring(param.indexOf("&game-box-tool-id=") + 18);
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else {
                    if (url.contains("&game-box-tool-title=")) {
                        tempUrl = param.substring(0, param.indexOf("&game-box-tool-title="));
                    } else {
                        tempUrl = param;
                    }
                    // Without an id marker the tool id is -1, and the address ends at the title
                    // marker if there is one.
                    toolId = "-1";
                }

                if (url.contains("&game-box-tool-title=")) {
                    // 21 is the length of "&game-box-tool-title=". The title is everything after
                    // the marker, including any later parameters.
                    title = param.substring(param.indexOf("&game-box-tool-title=") + 21);
                } else {
                    title = null;
                }

                new GameBoxLauncher()
                        .setTraceRes(Res.string("m4399_ope_game_box_from_a_label"))
                        .forToolWebview(Integer.parseInt(toolId), title, tempUrl)
                        .launchOn(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String param = url.replace("jump-to-auth-H5:", "");
            // -1 is the platform's unspecified-orientation value, used when neither orientation
            // marker is present. Any marker that matches is removed from param.
            int orientation = -1;
            String loginTip = null;
            if (param.contains("&bindIdCardFragmentOrientation=landscape")) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                param = param.replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (param.contains("&bindIdCardFragmentOrientation=portrait")) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                param = param.replace("&bindIdCardFragmentOrientation=portrait", "");
            }

            // The tip is everything after the marker. Both the marker and that tail are then
            // removed, so param is left as the page address.
            if (param.contains("&jump-to-auth-H5-title=")) {
                loginTip = param.substring(param.indexOf("&jump-to-auth-H5-title="));
                loginTip = loginTip.replace("&jump-to-auth-H5-title=", "");
                param = param.replace("&jump-to-auth-H5-title=", "");
                param = param.replace(loginTip, "");
            }

            BindIdCardFragment.checkAndShow(activity, true, orientation, loginTip, param, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> alResult) {

                }
            });
        } else { // Any other URL is loaded in a web page.
            String param = null;

            // Navigation is 1 without a custom title and 0 with one.
            int navigation = 1;

            if (url.contains("&android-custom-title=")) {
                param = url.substring(url.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
                url = url.replace("&android-custom-title=" + param, "");
                navigation = 0;
            }

            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .navigation(navigation)
                    .title(param)
                    .url(url)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * The listener is called with OK only for "customonclick:" URLs. Every other URL goes to
     * handleUrl and the listener is never called.
     */
    public static void handleUrlWithCallback(Activity activity, BannerNotification notation, String url, AlListener<Void> listener) {
        // Custom clicks are reported to the caller instead of being routed.
        if (url.startsWith("customonclick:")) {
            listener.onFinished(new AlResult<Void>(AlResult.OK));
            return;
        }

        handleUrl(activity, notation, url);
    }
}
