/*
 * Shows the quit-game dialog. exit fetches a QuitConfig from the server once, caches it in a
 * static field, and builds an ActionDialog. Its left button quits: it reports a click, restarts
 * the anti-cheat controller and tells the listener after a delay. Its right button keeps playing.
 * When the config has entries, showEntry inflates one row per entry and wires each row to
 * ActionLauncher; otherwise a short layout with a close icon is used. The static show flag blocks
 * a second dialog until the current one is dismissed.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 退出游戏
 */
public class QuitGame implements IOperate {
    private static final String API_EXITS_INDEX = "https://api.gamecenter.example/openapiv2/exit-index.html";

    /**
     * One row per entry type, looked up at index type - 1: column 0 is the icon drawable, column 1
     * the background shape, column 2 the click-report id. For example, an entry with type 3 uses
     * row 2, which gives the coupon icon and background and reports 120 on click.
     */
    private static final int[][] ItemSpec = {
            // ic, bg, clickid
            {Res.drawable("m4399_ope_quit_dialog_item_forum"),
                    Res.drawable("m4399_ope_shape_quit_dialog_item_forum"), 30},
            {Res.drawable("m4399_ope_quit_dialog_item_gift"),
                    Res.drawable("m4399_ope_shape_quit_dialog_item_gift"), 32},
            {Res.drawable("m4399_ope_quit_dialog_item_coupon"),
                    Res.drawable("m4399_ope_shape_quit_dialog_item_coupon"), 120},
            {Res.drawable("m4399_ope_quit_dialog_item_strategy"),
                    Res.drawable("m4399_ope_shape_quit_dialog_item_strategy"), 31},
            {Res.drawable("m4399_ope_quit_dialog_item_activitys"),
                    Res.drawable("m4399_ope_shape_quit_dialog_item_activitys"), 121}
    };

    /**
     * Config from the first response, shared by all later exit calls so the request is made once
     * per process. It is set to whatever result.data() returns, so a null result leaves it null
     * and the next exit requests again.
     */
    private static QuitConfig model;

    /**
     * True while a dialog is pending or visible; it is set before the request starts and cleared
     * only in the dialog's dismiss override.
     */
    private static boolean show;

    /**
     * 退出游戏
     */
    public static void exit(final Activity activity, final OnQuitGameListener listener) {
        // Calls made while a dialog is pending or shown are dropped, so the listener passed to
        // such a call is never notified.
        if (show) return;
        show = true;

        if (model == null) {
            HashMap<String, String> params = ProviderHub.getInstance().getParams();
            // The request body is the map returned by getParams with the current user's state
            // written into it.
            params.put("state", ProviderHub.getInstance().getUserModel().state);
            Request.post()
                    .api(API_EXITS_INDEX)
                    .body(params)
                    .execute(QuitConfig.class, new AlListener<QuitConfig>() {
                        @Override
                        public void onFinished(AlResult<QuitConfig> result) {
                            // The dialog is shown whatever the outcome; if data is null, show
                            // falls back to default button labels and the short layout.
                            model = result.data();
                            new QuitGame().show(activity, listener, result.data());
                        }
                    });
        } else {
            new QuitGame().show(activity, listener, model);
        }
    }

    private void show(final Activity activity, final OnQuitGameListener listener,
                      final QuitConfig config) {
        // The short layout is used when there is no config, when the server flags isEmpty, or when
        // the list has no entries. The null check comes first so the other fields are read only on
        // a real config.
        final boolean empty = config == null || config.isEmpty || config.list.length() == 0;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_304"))
                // 左边的按钮始终为退出游戏
                .negativeButton(
                        config == null ? Res.getString(Res.string("m4399_ope_quit_game"))
                                : config.leftButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports click 118, restarts the anti-cheat controller and dismisses the
                        // dialog before handing back control. The listener runs 600 ms later on
                        // the main looper, after the dismissal has cleared the show flag.
                        ClickEventReporter.reportEvent(118);
                        ProviderHub.getInstance().getAntiCheck().restart();
                        dialog.dismiss();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQuitGame(true);

                                // 由接口控制是否强制关闭应用
                                if (config != null &&
                                        "kill_process".equals(config.leftButton.optString("func"))) {
                                    // Only a left button whose func is kill_process makes
                                    // App.forceQuit run after the listener; otherwise nothing more
                                    // is done here.
                                    App.forceQuit(activity);
                                }
                            }
                        }, 600);
                    }
                })
                .positiveButton(
                        config == null ? Res.getString(Res.string("m4399_ope_quit_stay_at_game"))
                                : config.rightButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Staying reports 119 and tells the listener false right after dismissal,
                        // with no delay, unlike the quit path.
                        ClickEventReporter.reportEvent(119);
                        dialog.dismiss();
                        listener.onQuitGame(false);

                        // 服务端在此设置 4399 游戏中心的跳转接口
                        if (config != null &&
                                "4399game".equals(config.rightButton.optString("func"))) {
                            // The whole right-button object is handed to ActionModel.parse, not a
                            // nested field.
                            ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
                            actionModel.parse(config.rightButton);
                            ActionLauncher.runAction(activity, actionModel);
                        }
                    }
                })
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(Res.layout(empty ? "m4399_ope_quit_dialog_empty" : "m4399_ope_quit_dialog"));

        new ActionDialog(activity, builder) {
            // Button clicks, the close icon and a cancel all end in this override, so the show
            // flag is reset and exit may open a new dialog.
            @Override
            public void dismiss() {
                super.dismiss();
                show = false;
            }

            @Override
            protected void bindExtras() {
                if (config != null) {
                    // Titles are HTML from the server, and the empty title goes with the short
                    // layout. With no config, the layout's own title text stays.
                    setText2(Res.id("m4399_ope_quit_dialog_title"), Html.fromHtml(empty ? config.emptyTitle : config.title));
                }

                if (empty) {
                    // Only the short layout has a close icon; a tap reports 124 and counts as
                    // staying in the game.
                    setOnClick(Res.id("m4399_ope_quit_dialog_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClickEventReporter.reportEvent(124);
                            dismiss();
                            listener.onQuitGame(false);
                        }
                    });
                } else {
                    RelativeLayout title = (RelativeLayout) findViewById(Res.id("m4399_ope_quit_dialog_title_bg"));
                    if (Build.VERSION.SDK_INT >= 21) {// 兼容安卓5.0以下不支持radius
                        title.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // Clips the title background to a 10 dp rounded rectangle, sized
                                // to the view each time the outline is requested.
                                float corner = Res.dip2px(10.0F);
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
                            }
                        });
                        title.setClipToOutline(true);
                    }

                    LinearLayout list = (LinearLayout) findViewById(Res.id("m4399_ope_id_ll_quit"));

                    // Show list items
                    showEntry(activity, list, config);

                    // Enable hardware acceleration for the dialog window.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
            }
        }.show();
    }

    /**
     * Adds one row per list entry in server order, filling title, description, icon and background
     * from the entry and ItemSpec. Each entry's type must be 1 to 5 to pick an ItemSpec row. A
     * null entry ends the loop, so rows after it are not shown.
     */
    private void showEntry(final Activity activity, LinearLayout list, final QuitConfig config) {
        for (int i = 0; i < config.list.length(); i++) {
            View item = AlContext.inflate(Res.layout("m4399_ope_quit_item"));
            final JSONObject model = config.list.optJSONObject(i);
            if (model == null) {
                return;
            }
            final int index = model.optInt("type") - 1;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click reports the row's id from ItemSpec, then runs the entry JSON as an
                    // ActionLauncher action.
                    ClickEventReporter.reportEvent(ItemSpec[index][2]);
                    ActionLauncher.ActionModel actionModel = new ActionLauncher.ActionModel();
                    actionModel.parse(model);
                    ActionLauncher.runAction(activity, actionModel);
                }
            });
            list.addView(item);

            TextView ic = (TextView) item.findViewById(Res.id("m4399_ope_id_tv_quit_ic"));
            ic.setText(model.optString("title"));

            TextView content = (TextView) item.findViewById(Res.id("m4399_ope_id_tv_quit_content"));
            content.setText(model.optString("desc"));

            ImageView pic = (ImageView) item.findViewById(Res.id("m4399_ope_quit_item_iv"));
            pic.setImageDrawable(Res.getDrawable(ItemSpec[index][0]));

            RelativeLayout rl = (RelativeLayout) item.findViewById(Res.id("m4399_ope_quit_dialog_rl_bg"));
            rl.setBackgroundResource(ItemSpec[index][1]);

            // 调整item顶部边距
            if (list.getChildCount() == 1) {
                // The child count is 1 just after the first row is added to an empty list, so only
                // the top row loses its top margin.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
                lp.topMargin = 0;
                rl.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        exit(activity, listener);
    }

    // The configuration model of the dialog, constructed by the network response
    private static class QuitConfig implements ResponseModel {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Accepts a body whose code field is 200 and whose result is non-empty; the HTTP
            // status passed in is not checked.
            return new JSONLint().same(200, "code")
                    .notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            emptyTitle = json.optString("empty_title");
            // A missing isEmpty counts as 1, so the dialog uses the short layout unless the server
            // sends another value.
            isEmpty = json.optInt("isEmpty", 1) == 1;
            list = json.optJSONArray("list");
            leftButton = json.optJSONObject("left_button");
            rightButton = json.optJSONObject("right_button");
        }
    }
}
