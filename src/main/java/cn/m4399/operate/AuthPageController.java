/*
 * Turns an AuthUiConfig into settings on one shared ThemeConfig.Builder for a full-screen
 * authorization page. applyConfig parses the activity layout into the header, content, spacing,
 * footer, bottom and icon holders, then each layout step reads those holders into the builder.
 * Later steps overwrite some values that earlier steps set. setupNavigation then adjusts views on
 * the shown activity and returns the same builder.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

public class AuthPageController {
    final TextStyle headerConfig = new TextStyle();
    final ButtonLayoutAttrs contentConfig = new ButtonLayoutAttrs();
    final SpacingConfig spacingConfig = new SpacingConfig();
    final BottomConfig bottomConfig = new BottomConfig();
    final IconConfig iconConfig = new IconConfig();
    final TitleXmlParser statusConfig = new TitleXmlParser();
    final LoadingIconStyle footerConfig = new LoadingIconStyle();

    private final XmlIdParser eventHandler = new XmlIdParser();
    private final ThemeConfig.Builder builder = new ThemeConfig.Builder();

    /**
     * Order matters here: the parse must fill the holders before the layout steps read them.
     * layoutPrivacyCheck must also come after layoutTopBar, because it replaces the button offset
     * and background color set there.
     */
    public void applyConfig(AuthUiConfig config) {
        eventHandler.parse(config.getActivityLayout(),
                headerConfig, contentConfig,
                spacingConfig, footerConfig,
                bottomConfig, iconConfig);

        builder.fullScreen(true)
                .navTransparent(true)
                .themeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .layoutId(Res.layout("umcsdk_auth_layout_4399"))
                .statusBarColor(0x333333, true);

        applyHeaderStyle(builder);
        layoutTopBar(builder);
        bindLoadingDialog(builder);
        layoutPrivacyCheck(builder, config.isSkipPrivacy(),
                config.getPrivacyLink());
        layoutDialogTheme(builder, config.getWebviewLayout());
    }

    void bindLoadingDialog(ThemeConfig.Builder builder) {
        // The listener keeps one dialog reference between the start and finish callbacks.
        // onLoadingStart casts the context straight to Activity, so it must be one.
        // onLoadingFinish clears the reference only if the dialog was still showing.
        builder.loadingListener(new AuthLoadingListener() {
            ProgressDialog progressDialog;

            @Override
            public void onLoadingFinish(Context context, JSONObject jsonObject) {
                Dialog dialog = progressDialog;
                if (dialog != null && dialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onLoadingStart(Context context, JSONObject jsonObject) {
                progressDialog = ProgressDialog.show(
                        (Activity) context,
                        Res.string("m4399_ope_loading"));
            }
        });
    }

    void applyHeaderStyle(ThemeConfig.Builder builder) {
        builder.navTextSize(headerConfig.textSize, true)
                .navTextColor(headerConfig.textColor)
                .headerMarginTop(headerConfig.marginTop)
                .headerMarginBottom(headerConfig.marginTop);
    }

    /**
     * Horizontal button margins add the spacing offsets to the content margins. For example,
     * content margins 10 and 12 with offsetX 4 and offsetY 6 give 14 and 18.
     */
    void layoutTopBar(ThemeConfig.Builder builder) {
        builder.spacingTop(spacingConfig.marginTop)
                .backgroundColor(contentConfig.background)
                .margins(spacingConfig.marginLeft, spacingConfig.marginTop,
                        spacingConfig.marginRight, false)
                .buttonMarginTop(contentConfig.marginTop)
                .buttonOffset(contentConfig.marginTop)
                .buttonSize(-1, contentConfig.height)
                .buttonMargins(contentConfig.marginLeft + spacingConfig.offsetX,
                        contentConfig.marginRight + spacingConfig.offsetY);
    }

    public ThemeConfig.Builder setupNavigation(final Activity activity, AuthUiConfig config) {
        // Moves the extension container below the button area. Its top margin is the button top
        // margin plus the button height plus 24, converted from dp; for example, 20 + 44 + 24 =
        // 88. Layout params that are not margin params are left as they are.
        ViewGroup navigation = activity.findViewById(Res.id("ct_account_extend_view_container"));
        if (navigation != null) {
            ViewGroup.LayoutParams lp = navigation.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                marginLp.topMargin = DensityUtils.dpResToPx(contentConfig.marginTop + contentConfig.height + 24);

                navigation.setLayoutParams(marginLp);
            }
        }

        // Only support customize the receiver of return button event.
        View nav = activity.findViewById(Res.id("ct_account_nav_return"));
        if (nav != null) {
            nav.setClickable(true);
            nav.setOnClickListener(new View.OnClickListener(
            ) {
                @Override
                public void onClick(View v) {
                    // Tapping return closes the authorization page through a newly created
                    // CmUnionLogin client.
                    CmUnionLogin.createClient().quitAuthPage();
                }
            });
        }

        ExtendViewBinder.bindViews(navigation, config.getItems());
        // This is the builder that applyConfig filled, so applyConfig should run before this
        // method.
        return builder;
    }

    void layoutPrivacyCheck(ThemeConfig.Builder builder, boolean needCheckNow,
            LinkText tosLink) {
        // buttonOffset set earlier is replaced by the bottom height.
        builder.layoutId(Res.layout("umcsdk_auth_layout_4399"))
                .buttonOffset(bottomConfig.height)
                .checkBox(bottomConfig.width, bottomConfig.height, 16, 16)
                .privacyChecked(needCheckNow);

        // The link is bound before the icon ids and margins are read, so the clause entries below
        // reflect tosLink.
        iconConfig.bindLink(tosLink);

        builder.privacyClauses(iconConfig.iconId,
                iconConfig.iconIdAt(0), iconConfig.iconMarginAt(0),
                iconConfig.iconIdAt(1), iconConfig.iconMarginAt(1),
                iconConfig.iconIdAt(2), iconConfig.iconMarginAt(2),
                iconConfig.iconIdAt(3), iconConfig.iconMarginAt(3))
                .privacyText(iconConfig.iconWidth, iconConfig.iconHeight,
                        iconConfig.defaultIconId(), false, false)
                .privacyMargins(iconConfig.iconHeight, iconConfig.defaultIconMargin());

        // These final settings replace the background color from layoutTopBar with 0 and fix the
        // checkbox at 16 by 16.
        builder.checkBoxSize(16, 16)
                .privacyOffsetY(24)
                .backgroundColor(0)
                .uncheckedToast(Res.getString(Res.string("cmsdk_privacy_unchecked_toast")))
                .privacyAnimation(false);
    }

    void layoutDialogTheme(ThemeConfig.Builder builder, int dlgLayout) {
        // statusConfig is filled from the webview layout here, just before its title size and
        // color are read.
        statusConfig.parseSafely(dlgLayout);
        builder.privacyDialogTheme(Res.style("cm_privacy_dialog_theme"))
                .webTitleBarColor(0xffffff)
                .webTitleLayout(Res.layout("umcsdk_title_layout"), "ct_account_webview_return")
                .webTitleTextSize(statusConfig.titleTextSize)
                .webTitleTextColor(statusConfig.titleTextColor);
    }
}
