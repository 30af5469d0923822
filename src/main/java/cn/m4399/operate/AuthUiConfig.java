/*
 * Holds builder-style settings for an authentication screen: layout resource ids for the activity,
 * privacy dialog and privacy web view, logo and navigation-bar sizes, orientation, extra link
 * items, an app name and a privacy link. Every setter returns the same instance so calls can be
 * chained, and put and putAll are overridden only to keep that chaining type. Defaults come from
 * Res lookups made when the object is created. Getters return stored values unchanged, except
 * getPrivacyLink, which builds and caches a link on first use.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.Res;

import java.util.Map;

/**
 * Customize the UI for authentication.
 */
public class AuthUiConfig extends RequestParams {
    /**
     * Used for the privacy link's name only when appName is null or empty.
     */
    private int appNameRes = Res.string("ct_account_default_app_name");
    private String appName;
    private int activityLayout = Res.layout("ct_account_auth_activity");
    /**
     * Sizes and orientation are stored as given with no range check, and read as 0 until set.
     */
    private int logoWidth;
    private int logoHeight;
    private int navBarWidth;
    private int navBarHeight;
    private int orientation;
    private LinkItem[] items;
    private boolean skipPrivacy = false;
    private int privacyLayout = Res.layout("ct_account_privacy_dialog");
    private int webviewLayout = Res.layout("ct_account_privacy_webview_activity");
    private LinkText privacyLink;

    public AuthUiConfig setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    public AuthUiConfig setActivityLayout(int activityLayout) {
        this.activityLayout = activityLayout;
        return this;
    }

    public AuthUiConfig setPrivacyLayout(int privacyLayout) {
        this.privacyLayout = privacyLayout;
        return this;
    }

    public AuthUiConfig setWebviewLayout(int webviewLayout) {
        this.webviewLayout = webviewLayout;
        return this;
    }

    public int getNavBarWidth() {
        return navBarWidth;
    }

    public int getNavBarHeight() {
        return navBarHeight;
    }

    public int getActivityLayout() {
        return activityLayout;
    }

    /**
     * True for null and for an empty array, so calling setItems() with no arguments also counts as
     * having no items.
     */
    public boolean hasNoItems() {
        return items == null || items.length <= 0;
    }

    public boolean isSkipPrivacy() {
        return skipPrivacy;
    }

    public int getPrivacyLayout() {
        return privacyLayout;
    }

    public int getWebviewLayout() {
        return webviewLayout;
    }

    /**
     * Built on the first call and cached. The name is appName when it is non-empty, otherwise the
     * string of appNameRes. A later setAppName does not change a cached link, but
     * setPrivacyLink(null) clears the cache so the next call rebuilds it.
     */
    public LinkText getPrivacyLink() {
        if (privacyLink == null) {
            String name = TextUtils.isEmpty(appName) ? Res.getString(appNameRes) : appName;
            privacyLink = new LinkText(
                    Res.string("ct_account_fmt_link_privacy_activity"),
                    new LinkText.Label[]{
                            new LinkText.Plain(0),
                            new LinkText.Label(name, 0)
                    }
            );
        }

        return privacyLink;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public AuthUiConfig setLogoSize(int logoWidth, int logoHeight) {
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
        return this;
    }

    public int getAppNameRes() {
        return appNameRes;
    }

    public String getAppName() {
        return appName;
    }

    public LinkItem[] getItems() {
        return items;
    }

    public AuthUiConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public AuthUiConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    /**
     * Covariant return keeps put chainable with the setters.
     */
    @Override
    public AuthUiConfig put(String key, String value) {
        super.put(key, value);
        return this;
    }

    public AuthUiConfig setNavBarSize(int navBarWidth, int navBarHeight) {
        this.navBarWidth = navBarWidth;
        this.navBarHeight = navBarHeight;
        return this;
    }

    @Override
    public AuthUiConfig putAll(Map<String, String> params) {
        super.putAll(params);
        return this;
    }

    public int getOrientation() {
        return orientation;
    }

    public AuthUiConfig setSkipPrivacy(boolean skipPrivacy) {
        this.skipPrivacy = skipPrivacy;
        return this;
    }

    /**
     * Stores the varargs array as passed; passing null makes hasNoItems true.
     */
    public AuthUiConfig setItems(LinkItem... items) {
        this.items = items;
        return this;
    }

    public AuthUiConfig setPrivacyLink(LinkText privacyLink) {
        this.privacyLink = privacyLink;
        return this;
    }

    /**
     * Pairs a label string resource id with the click listener for one extra link.
     */
    public static final class LinkItem {
        public final int labelRes;
        public final View.OnClickListener listener;

        public LinkItem(int labelRes, View.OnClickListener listener) {
            this.labelRes = labelRes;
            this.listener = listener;
        }
    }
}
