/*
 * Lets the user choose between two ways to hide the floating ball, a sensor option and a
 * start-game option, and stores the choice through SdkPreference. showHideDialog is the entry
 * point: without flip support it shows a toast and hides the ball at once; otherwise it builds a
 * builder with confirm and cancel buttons and shows this dialog, unless one is already marked as
 * shown. bindExtras fills the layout and preselects an option from stored preferences, and the two
 * select methods update the checkboxes, backgrounds and description image together. Static flags
 * shared across instances carry the pending choice, the confirmation result and whether a dialog
 * is open into the button handlers and shouldHideFab.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkPreference;

// 悬浮球隐藏设置弹窗
class HideSettingsDialog extends ActionDialog {
    private CheckBox startGameBox;
    private CheckBox sensorBox;
    private LinearLayout optionOneLayout;
    private RelativeLayout optionTwoLayout;
    private NetworkImageView imageView;

    /**
     * startGameKey holds whether the start-game option is stored; sensorSetKey is set to true by
     * applyHide, by the sensor option and by the confirm button, and nothing here clears it.
     */
    private static final String startGameKey = "key_fab_hide_start_game";
    private static final String sensorSetKey = "key_fab_hide_sensor_set";
    /**
     * Static so they outlive a dialog instance; dialogShown is set in bindExtras and cleared only
     * by the two buttons.
     */
    private static boolean confirmedHide;
    private static boolean startGameChecked;
    private static boolean dialogShown;

    HideSettingsDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.layout(Res.layout("m4399_ope_fab_hide_dialog_layout"))
                .width(Res.dimen("m4399_ope_dialog_width_304")));
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Records a choice without the dialog, then hides the ball with the center-settings source
     * whatever hide is.
     */
    static void applyHide(boolean hide) {
        SdkPreference.set(sensorSetKey, true);
        confirmedHide = hide;
        SdkPreference.set(startGameKey, hide);
        ProviderHub.getInstance().getFabController().hideFab(FabController.ShowSource.CENTER_SET_HIDE);
    }

    /**
     * Shows an animated GIF from the app assets inside an HTML page and hides the progress bar. A
     * touch down still selects the sensor option, and returning false lets the web view process
     * the event as well.
     */
    private void initWebView() {
        AlWebView webView = findViewById(Res.id("m4399_fab_hide_webview_gif"));
        ((View) webView).setVisibility(View.VISIBLE);
        webView.setTranslate();
        View process = webView.findViewById(Res.id("m4399_smooth_progress_bar"));
        process.setVisibility(View.GONE);
        WebView nativeWebView = webView.findViewById(Res.id("m4399_native_webview"));
        String data = buildHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif");
        // A null MIME type makes WebView treat the data as text/html.
        nativeWebView.loadDataWithBaseURL(null, data, null, null, null);
        nativeWebView.setFocusable(false);
        nativeWebView.setClickable(false);
        nativeWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectSensorOption();
                }
                return false;
            }
        });
    }

    /**
     * The image is stretched to 100% of the width and height so the GIF fills the web view.
     */
    private String buildHtml(String gifUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html>");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
        sb.append("    <title>img</title>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("    <img src=\"").append(gifUrl).append("\" style=\"width: 100%;height: 100%;\"/>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    @Override
    protected void bindExtras() {
        FiniteLayout finiteLayout = findViewById(Res.id("m4399_ope_fab_id_finite_ll"));
        finiteLayout.setCustomHeight(Res.dimen("m4399_ope_fab_dialog_height"));
        // Loads the stored start-game choice as the pending one, so confirming without touching an
        // option writes the same value back.
        startGameChecked = SdkPreference.get(startGameKey, false);
        dialogShown = true;
        optionTwoLayout = findViewById(Res.id("m4399_ope_id_content_set_two_rl"));
        optionOneLayout = findViewById(Res.id("m4399_ope_id_content_set_one_ll"));
        imageView = findViewById(Res.id("m4399_fab_hide_iv_text_desc"));
        // 打开设置界面
        ClickEventReporter.reportEvent(156);

        // Scrolls back to the top 100 ms later on the main thread, after this bind has finished.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = findViewById(Res.id("m4399_ope_id_fab_hide_dialog_scroll"));
                scrollView.scrollTo(0, 0);
            }
        }, 100);
        // 检查是否设置了游戏启动隐藏
        startGameBox = findViewById(Res.id("m4399_fab_hide_start_game"));
        sensorBox = findViewById(Res.id("m4399_fab_hide_sensor"));

        // The sensor option is preselected unless both keys are already true. Example: on a fresh
        // install both are false, so sensor is selected; when both are true, start-game is
        // selected.
        boolean selectSensorOption = !isStartGameSet() || !isSensorSet();
        // 第一个选项菜单
        optionOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSensorOption();
            }
        });
        sensorBox.setChecked(selectSensorOption);
        startGameBox.setChecked(!selectSensorOption);
        // The selected option gets the green outline and the other a gray background.
        optionOneLayout.setBackground(Res.getDrawable(!selectSensorOption ? Res.drawable("m4399_ope_shape_r10_gray") :
                Res.drawable("m4399_ope_shape_r10_outline_green")));
        optionTwoLayout.setBackground(Res.getDrawable(selectSensorOption ? Res.drawable("m4399_ope_shape_r10_gray") :
                Res.drawable("m4399_ope_shape_r10_outline_green")));
        // 第二个选项菜单
        optionTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectStartGameOption();
            }
        });

        initWebView();

        AlignTextView textOne = findViewById(Res.id("m4399_fab_hide_text_set_one"));
        textOne.setData(ProviderHub.getInstance().getConfigData().fabHide.optionOneText,
                Res.color("m4399_ope_color_bind_skip"), 2.0f, 14);
        textOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorOption();
            }
        });
        AlignTextView textTwo = findViewById(Res.id("m4399_fab_hide_text_set_two"));
        textTwo.setData(ProviderHub.getInstance().getConfigData().fabHide.optionTwoText,
                Res.color("m4399_ope_color_bind_skip"), 2.0f, 14);
        textTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameOption();
            }
        });

        imageView = findViewById(Res.id("m4399_fab_hide_iv_text_desc"));
        // Chosen by the same flag: startGameImage when the sensor option is preselected,
        // sensorImage otherwise.
        NetworkImageLoader.defaultLoader()
                .url(selectSensorOption ?
                        ProviderHub.getInstance().getConfigData().fabHide.startGameImage :
                        ProviderHub.getInstance().getConfigData().fabHide.sensorImage)
                .into(imageView);
    }

    private static boolean isStartGameSet() {
        return SdkPreference.get(startGameKey, false);
    }

    static boolean isStartGameHidden() {
        return isStartGameSet();
    }

    static boolean isSensorSet() {
        return SdkPreference.get(sensorSetKey, false);
    }

    /**
     * Writes sensorSetKey at once, before any confirmation; selectStartGameOption writes nothing,
     * so its choice is stored only by the confirm button.
     */
    private void selectSensorOption() {
        startGameChecked = false;
        sensorBox.setChecked(true);
        startGameBox.setChecked(false);
        NetworkImageLoader.defaultLoader()
                .url(ProviderHub.getInstance().getConfigData().fabHide.sensorImage)
                .into(imageView);
        optionOneLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_outline_green")));
        optionTwoLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_gray")));

        SdkPreference.set(sensorSetKey, true);
    }

    private void selectStartGameOption() {
        sensorBox.setChecked(false);
        startGameBox.setChecked(true);
        NetworkImageLoader.defaultLoader()
                .url(ProviderHub.getInstance().getConfigData().fabHide.startGameImage)
                .into(imageView);
        optionTwoLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_outline_green")));
        optionOneLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_gray")));
        startGameChecked = true;
    }

    /**
     * Hides when a confirmed choice has start-game stored, or when sensorSetKey was never set.
     * Example: a fresh state gives true; after confirming the sensor option, startGameKey is false
     * and sensorSetKey true, giving false.
     */
    static boolean shouldHideFab() {
        return (confirmedHide && isStartGameSet()) || !isSensorSet();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Resyncs the start-game box from stored preferences each time focus returns, not from
            // the pending startGameChecked.
            startGameBox.setChecked(isStartGameSet() && isSensorSet());
        }
    }

    /**
     * Casts context to Activity, so callers must pass an activity context.
     */
    private static void showConfirmDialog(Context context) {
        AbsDialog.Builder build = new AbsDialog.Builder()
                .positiveButton(Res.string("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确认隐藏
                        confirmedHide = true;
                        dialogShown = false;
                        dialog.dismiss();
                        // 设置悬浮球隐藏
                        ClickEventReporter.reportEvent(158);
                        // The pending choice is stored only on confirm, and the controller then
                        // gets the stored start-game state.
                        SdkPreference.set(startGameKey, startGameChecked);
                        SdkPreference.set(sensorSetKey, true);
                        ProviderHub.getInstance().getFabController().updateProxyInfo(isStartGameSet(), "", "");
                        // 提示消息
                        if (startGameChecked) {
                            ActivityExt.toast(Res.string("m4399_ope_fab_hide_display_next_startup"));
                            ClickEventReporter.reportEvent(157);
                        } else if (DeviceSupport.isFlipSupported()) {
                            ActivityExt.toast(Res.string("m4399_ope_fab_hide_flip_device_redisplay"));
                        } else {
                            ActivityExt.toast(Res.string("m4399_ope_fab_hide_device_not_support"));
                        }
                    }
                })
                .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears both flags and shows the ball again without writing
                        // preferences, though selectSensorOption may already have written
                        // sensorSetKey.
                        confirmedHide = false;
                        dialogShown = false;
                        // 取消隐藏
                        ProviderHub.getInstance().getFabController().showFab(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();
                        // 点击取消
                        ClickEventReporter.reportEvent(159);
                    }
                });
        new HideSettingsDialog((Activity) context, build).show();
    }

    /**
     * dialogShown blocks a second dialog while one is open; the unsupported branch writes no
     * preferences.
     */
    static void showHideDialog(Context context) {
        // 不支持翻转时直接提示并隐藏悬浮球
        if (!DeviceSupport.isFlipSupported()) {
            ActivityExt.toast(Res.string("m4399_ope_fab_hide_display_next_startup"));
            ProviderHub.getInstance().getFabController().hideFab(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        } else if (!dialogShown) { // 显示隐藏悬浮球弹窗
            showConfirmDialog(context);
        }
    }
}
