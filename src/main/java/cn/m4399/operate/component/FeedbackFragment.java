/*
 * Shows the complaint web page in OperateActivity and leads back to the game from it. launch
 * stores the full-screen choice in a static flag, fetches the complaint URL, adds the SDK version
 * and starts this fragment with a theme picked by that flag; the fragment then reads the same flag
 * for its full-screen state, its slide animations and its layout. A JavaScript bridge finishes the
 * activity once a complaint is committed, and the navigation bar offers back, customer service and
 * back-to-game actions.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.UrlUtil;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

public class FeedbackFragment extends HtmlFullScreenFragment {

    /**
     * Static, so each instance reads the value from the latest launch call; it has to be set
     * before the fragment is created.
     */
    private static boolean sFullScreen;

    private void finishToGame() {
        if (getActivity() != null) {
            // The close broadcast is sent only while attached; the activity is finished either
            // way.
            UserCenterDialogs.sendCloseBroadcast(getActivity());
        }
        finishActivity2();
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean isFullScreen() {
        return sFullScreen;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() == null) {
            return;
        }
        // Only portrait, non-full-screen pages slide out at the bottom, matching the slide-in
        // chosen in onCreate.
        if (OperateCenter.getInstance().getConfig().isPortrait() && !sFullScreen) {
            getActivity().overridePendingTransition(Res.anim("m4399_ope_dialog_slide_in_bottom"), Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !sFullScreen) {
            // Chosen before super.onCreate; portrait, non-full-screen pages slide in from the
            // bottom.
            getActivity().overridePendingTransition(Res.anim("m4399_ope_dialog_slide_in_bottom"), Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // The page calls the handler under the name CommitComplaintsSuccess; its listener finishes
        // the activity once a complaint is committed.
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        makeActivityTranslucent(getActivity());
        handler.setListener(new ComplaintsJSHandler.OnComplaintListener() {
            @Override
            public void onComplaintCommitted() {
                finishActivity2();
            }
        });

        new Navigation(findView(Res.id("m4399_navigation_bar")))
                .backAction(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        })
                .title(resolveTitle())
                .toolsLayout(
                        Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProviderHub providerHub = ProviderHub.getInstance();
                                // Nothing opens when the customer service entry is marked
                                // unavailable.
                                AccountInfo.ServiceEntry entry = providerHub.getConfigData().customerService;
                                if (entry.available) {
                                    String url = entry.url;

                                    // URLs under this API prefix use the plain full-screen page; all
                                    // others use the 54 variant.
                                    HtmlFullScreenFragment54.newCreator().clazz(url.contains("https://m.4399api.com/openapiv2/") ? HtmlFullScreenFragment.class : HtmlFullScreenFragment54.class)
                                            .title(Integer.valueOf(Res.string("m4399_ope_index_customer_service_web_title")))
                                            .url(url)
                                            .start(getActivity(), OperateActivity.class);
                                }
                            }
                        }),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishToGame();
                            }
                        })
                );

        // A tap on the parent layout itself closes the page the same way as the to-game tool.
        RelativeLayout rlParent = (RelativeLayout) findView(Res.id("m4399_ope_id_rl_parent"));
        rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackFragment.this.finishToGame();
            }
        });
        // Layout setup uses the same static flag that picked the theme in launch.
        UserCenterDialogs.setupLayout(getActivity(), findView(Res.id("m4399_ope_id_rl_parent")), sFullScreen);
    }

    public static void launch(final Activity activity, boolean fullscreen) {
        sFullScreen = fullscreen;

        // launch returns at once; the page is started from the callback once the URL arrives.
        ComplaintHelper.fetchComplaintUrl(
                activity,
                "complaintAdd",
                new AlListener<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onFinished(AlResult<ComplaintHelper.ComplaintInfo> result) {
                        // fetchComplaintUrl calls this only on success, which always carries the info.
                        ComplaintHelper.ComplaintInfo data = result.data();
                        // The SDK version is appended as a query parameter so the page receives
                        // it.
                        String url =
                                UrlUtil.appendQuery(
                                        data.url,
                                        "sdk_version="
                                                + ProviderHub.getVersion());

                        // Full screen uses the platform black full-screen theme with no title bar;
                        // otherwise the SDK's translucent activity theme.
                        HtmlFragment.Creator()
                                .clazz(FeedbackFragment.class)
                                .title(data.title)
                                .url(url)
                                .start(
                                        activity,
                                        sFullScreen
                                                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                                : Res.style(
                                                        "m4399.Operate.Theme.Activity.Translucent"),
                                        OperateActivity.class);
                    }
                });
    }
}
