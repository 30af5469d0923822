/*
 * Full-screen HTML page for submitting feedback, with a navigation bar and a JavaScript hook that
 * closes the page once a complaint is committed.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Sends the user-center close broadcast before finishing, so other views listening for it
     * close along with this activity; does nothing if the activity is no longer valid.
     */
    private void closeFeedback() {
        final Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            UserCenterDialogs.sendCloseBroadcast(activity);
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ComplaintsJSHandler js = new ComplaintsJSHandler();
        // The page calls this object under the name "CommitComplaintsSuccess" to report a
        // submitted complaint.
        webView.addJsInterface(js, "CommitComplaintsSuccess");
        js.setListener(new ComplaintsJSHandler.OnComplaintListener() {
            @Override
            public void onComplaintCommitted() {
                // A committed complaint ends the hosting activity without sending the close
                // broadcast.
                finishActivity2();
            }
        });


        // Three controls: the back arrow goes through onBackPressed, the service icon calls
        // goBack, and the "to game" text closes the whole user center through closeFeedback.
        new Navigation(findView(Res.id("m4399_navigation_bar")))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).title(resolveTitle())
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new Navigation.ToolItem(
                                Res.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goBack();
                                    }
                                }),
                        new Navigation.ToolItem(
                                Res.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeFeedback();
                                    }
                                })
                );
    }
}
