/*
 * A three-step pad check screen: network connected, game box installed at version 3.8.1 or later,
 * and purchase verified. Step state lives in the static items table and is drawn by updateItem.
 * When updateItem puts a step into the checking state, it also starts PadHelper's paid check,
 * whose answer comes back in onActivityResult under request code 2. refreshStatus runs on every
 * resume. A verified purchase starts play-time reporting, collapses the verify panel and finishes
 * with an OK callback. Back press force-quits the app.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {

    /**
     * Each item is {step, title string id, action string id, state}.
     * State: {@code 0} done, {@code 3} error, {@code -1} not reached yet,
     * any other value means the item is being checked.
     */
    private static int items[][];

    private NetworkCheck networkReceiver;

    /**
     * Result code of the last paid check, or -1 when none has arrived since the last pause. Result
     * 1 leads to login, 2 to the game detail page and 4 to a recheck; 3 means verified.
     */
    private int lastResult = -1;
    /**
     * True while a paid check is outstanding, so updateItem starts no second check;
     * onActivityResult clears it.
     */
    private boolean animating;

    /**
     * Rows are inflated in the order added, and bindItemView finds a row by step minus one, so the
     * items must be added as steps 1, 2, 3. An action string id of 0 means no action text is set
     * yet.
     */
    private void initItems() {
        items = new int[][]{
                {1, Res.string("m4399_pad_connect_network"), 0, -1},
                {2, Res.string("m4399_pad_install_game_box"), 0, -1},
                {3, Res.string("m4399_pad_purchased"), 0, -1}
        };

        addItem(items[0], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkCheck.openNetworkSettings(getContext());
            }
        });
        addItem(items[1], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameBoxDownloader downloader = new GameBoxDownloader();
                downloader.openDefaultDownload(
                        getActivity(),
                        items[1][2] == Res.string("m4399_pad_upgrade_now"),
                        Res.string("m4399_ope_game_box_from_pad"));
            }
        });
        addItem(items[2], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other lastResult, such as -1 after a pause, makes the button do nothing.
                // Result 4 puts step 3 back to checking, and updateItem then starts a new check
                // unless one is already running.
                if (AlChecker.isNetworkValid()) {
                    if (lastResult == 1) {
                        PadHelper.openLoginRouter(getContext());
                    } else if (lastResult == 2) {
                        PadHelper.openGameDetail(getContext());
                    } else if (lastResult == 4) {
                        items[2][3] = 2;
                        updateItem(items[2]);
                    }
                } else {
                    ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                }
            }
        });
    }

    private void playVerifyAnimation() {
        final RelativeLayout verifyLayout = (RelativeLayout)
                findView(Res.id("m4399_pad_verify_layout"));

        // Animates the height from its current measured value to 74 dp rounded to pixels; at
        // density 3, (int)(3 * 74 + 0.5) = 222 px.
        int height = verifyLayout.getMeasuredHeight();
        // Falls back to a fixed density when the fragment is detached
        int finalHeight = (int) ((isAdded() ? getResources().getDisplayMetrics().density : 2.162162F) * 74.0F + 0.5F);
        ValueAnimator animator = ValueAnimator.ofInt(height, finalHeight);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibleOrInvisible(Res.id("m4399_pad_verify_container"), false);
                setVisibleOrInvisible(Res.id("m4399_pad_success"), true);
                setVisibleOrInvisible(Res.id("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits a further 800 ms after the collapse before reporting OK and finishing.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PadHelper.callback.onFinished(AlResult.OK);
                        finishActivity2();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = verifyLayout.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    @Override
    protected void initViews() {
        RelativeLayout verifyLayout = (RelativeLayout) findView(Res.id("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verifyLayout.getLayoutParams();
        // Width becomes 304 dp in portrait or 404 dp otherwise; without a valid activity the
        // existing layout params are kept.
        if (AlChecker.isActivityValid(getActivity())) {
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait() ||
                    getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            params.width = Res.dip2px(portrait ? 304 : 404);
        }
        verifyLayout.setLayoutParams(params);

        initItems();

        // Connectivity changes and package add, replace or remove events are delivered to
        // NetworkCheck, which is built with this fragment.
        IntentFilter intentReceiver = new IntentFilter();
        intentReceiver.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentReceiver.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentReceiver.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentReceiver.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        if (AlChecker.isActivityValid(getActivity()))
            getActivity().registerReceiver(networkReceiver, intentReceiver);
    }

    /**
     * Network down: step 1 shows an error and the other steps stay as they were. With the network
     * up and a version such as "3.7.0", compareVersion returns negative: step 2 shows the upgrade
     * action and step 3 goes back to not reached. With a current game box, step 2 is done.
     */
    void refreshStatus() {
        boolean networkIsConnected = AlChecker.isNetworkValid();
        if (!networkIsConnected) {
            items[0][1] = Res.string("m4399_pad_un_connect_network");
            items[0][3] = 3;
            updateItem(items[0]);
        } else {
            items[0][1] = Res.string("m4399_pad_connected_network");
            items[0][3] = 0;
            updateItem(items[0]);

            String version = App.gameBoxVersionName();
            // An empty version name means the game box is not installed, and it is handled the
            // same way as an old version apart from the texts.
            if (TextUtils.isEmpty(version)
                    || ActionLauncher.compareVersion(version, "3.8.1") < 0) {

                boolean notInstalled = TextUtils.isEmpty(version);
                items[1][1] = Res.string(notInstalled
                        ? "m4399_pad_not_installed_game_box"
                        : "m4399_pad_game_box_version_is_lower");
                items[1][2] = Res.string(notInstalled
                        ? "m4399_pad_install_now"
                        : "m4399_pad_upgrade_now");
                items[1][3] = 3;
                updateItem(items[1]);

                items[2][1] = Res.string("m4399_pad_purchased");
                items[2][3] = -1;
                updateItem(items[2]);
            } else {
                items[1][1] = Res.string("m4399_pad_installed_game_box");
                items[1][3] = 0;
                updateItem(items[1]);

                // Launching the check pauses the fragment, so lastResult is -1. The result arrives
                // in onActivityResult before onResume and sets lastResult. As a result, the
                // refresh that follows keeps the shown result and does not start another check.
                if (lastResult == -1) {
                    items[2][3] = 2;
                    updateItem(items[2]);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result ends the outstanding check, allowing updateItem to start a new one.
        animating = false;

        switch (requestCode) {
            case 2:
                // Failure and retry are the defaults. They stay when there is no data, when the
                // result extra is missing (read as 0), and for result 4.
                items[2][1] = Res.string("m4399_pad_failure");
                items[2][2] = Res.string("m4399_pad_retry");
                items[2][3] = 3;
                if (data == null) {
                    updateItem(items[2]);
                    return;
                }
                int result = data.getIntExtra("result", 0);
                lastResult = result;
                // Result 3 hands off to onPurchaseVerified and skips the error display below.
                if (result == 3) {
                    String reportUrl = data.getStringExtra("report_url");
                    String uid = data.getStringExtra("uid");
                    onPurchaseVerified(reportUrl, uid);
                    return;
                } else if (result == 1) {
                    items[2][1] = Res.string("m4399_pad_un_login");
                    items[2][2] = Res.string("m4399_pad_login_now");
                } else if (result == 2) {
                    items[2][1] = Res.string("m4399_pad_un_purchase");
                    items[2][2] = Res.string("m4399_pad_purchase_now");
                }
                items[2][3] = 3;
                updateItem(items[2]);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press and quits the whole app rather than leaving the screen.
        App.forceQuit(ProviderHub.getInstance().getActivity());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only applies when the game box is installed; with no version name, no orientation is
        // forced.
        if (!TextUtils.isEmpty(App.gameBoxVersionName())
                && ActionLauncher.compareVersion(App.gameBoxVersionName(), "6.3.0.37") < 0) {
            // Force portrait for older game box versions.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            NotchAdapter.applyActivity(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration guard in initViews.
        if (AlChecker.isActivityValid(getActivity()))
            getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the result so that refreshStatus can tell a fresh result from an old one.
        lastResult = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_pad_flow_fragment");
    }

    /**
     * State 3 (error): red, action shown, spinner and tick hidden. State 0 (done): primary color,
     * only the tick shown. State -1: grey title, action and spinner hidden, tick untouched. Any
     * other state: spinner shown and action hidden.
     */
    private void updateItem(int[] item) {
        int stepColor = Res.color("m4399_pad_color_white_dedede");
        int titleColor = Res.color("m4399_pad_color_black_de000000");
        int actionVisibility = View.VISIBLE;
        int progressVisibility = View.VISIBLE;
        int okVisibility = View.VISIBLE;

        if (item[3] == 3) {
            stepColor = Res.color("m4399_ope_color_ff5b45");
            titleColor = Res.color("m4399_ope_color_ff5b45");
            progressVisibility = View.GONE;
            okVisibility = View.GONE;
        } else if (item[3] == 0) {
            stepColor = Res.color("m4399_ope_color_primary");
            titleColor = Res.color("m4399_ope_color_primary");
            actionVisibility = View.GONE;
            progressVisibility = View.GONE;
        } else if (item[3] == -1) {
            titleColor = Res.color("m4399_pad_color_gray_40000000");
            actionVisibility = View.GONE;
            progressVisibility = View.GONE;
        } else {
            actionVisibility = View.GONE;
        }

        LinearLayout itemLayout = (LinearLayout) findView(Res.id("m4399_pad_id_ll_item"));
        View itemView = bindItemView(itemLayout, item);

        TextView step = itemView.findViewById(Res.id("m4399_pad_tv_step"));
        GradientDrawable gradientDrawable = (GradientDrawable) step.getBackground();
        gradientDrawable.setColor(getResources().getColor(stepColor));

        TextView titleText = itemView.findViewById(Res.id("m4399_pad_tv_title"));
        titleText.setTextColor(getResources().getColor(titleColor));

        TextView actionText = itemView.findViewById(Res.id("m4399_pad_tv_set_action"));
        actionText.setVisibility(actionVisibility);

        View progress = itemView.findViewById(Res.id("m4399_pad_progress"));
        progress.setVisibility(progressVisibility);
        // Not-reached rows keep whatever tick and spinner animation they already had.
        if (item[3] != -1) {
            if (progressVisibility == View.GONE) {
                View ok = itemView.findViewById(Res.id("m4399_pad_iv_ok"));
                // In the done state okVisibility is VISIBLE; in the error state it hides the tick.
                ok.setVisibility(okVisibility);
                progress.clearAnimation();
            } else if (!animating) {
                Animation animation = AnimationUtils.loadAnimation(
                        getContext(), Res.anim("m4399_ope_rotate_refresh"));
                progress.startAnimation(animation);

                PadHelper.requestPaidCheck(this);
                animating = true;
            }

        }
    }

    /**
     * The new row is the last child, and bindItemView reaches it by step minus one, so the index
     * matches only when steps are added in order.
     */
    private void addItem(int[] item, View.OnClickListener onClickListener) {
        LinearLayout itemLayout = (LinearLayout) findView(Res.id("m4399_pad_id_ll_item"));
        View addView = AlContext.inflate(Res.layout("m4399_pad_flow_item"));
        itemLayout.addView(addView);

        View itemView = bindItemView(itemLayout, item);

        TextView actionText = itemView.findViewById(Res.id("m4399_pad_tv_set_action"));
        actionText.setOnClickListener(onClickListener);

        // Step 3 is the last row, so its connecting line is hidden.
        if (item[0] == 3) {
            itemLayout.getChildAt(item[0] - 1)
                    .findViewById(Res.id("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
        }
    }

    private View bindItemView(LinearLayout itemLayout, int[] item) {
        View itemView = itemLayout.getChildAt(item[0] - 1);

        TextView step = itemView.findViewById(Res.id("m4399_pad_tv_step"));
        step.setText(String.valueOf(item[0]));
        TextView titleText = itemView.findViewById(Res.id("m4399_pad_tv_title"));
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait() ||
                getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Title width is capped at 126 dp in portrait and 172 dp otherwise.
        titleText.setMaxWidth(Res.dip2px(portrait ? 126 : 172));
        titleText.setText(item[1]);
        TextView actionText = itemView.findViewById(Res.id("m4399_pad_tv_set_action"));
        if (item[2] != 0) {
            actionText.setText(item[2]);
        }

        // The row's line shows only once the step has been reached, that is, in any state but -1.
        if (item[3] != -1) {
            itemLayout.getChildAt(item[0] - 1)
                    .findViewById(Res.id("m4399_pad_line")).setVisibility(View.VISIBLE);
        } else {
            itemLayout.getChildAt(item[0] - 1)
                    .findViewById(Res.id("m4399_pad_line")).setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * Marks step 3 done at once, then waits 500 ms before starting play-time reporting and the
     * collapse animation.
     */
    private void onPurchaseVerified(String reportUrl, String uid) {
        final PlayTimeReporter reporter = new PlayTimeReporter();
        reporter.setReportApi(reportUrl);
        reporter.setUserId(uid);

        items[2][1] = Res.string("m4399_pad_purchased_this_game");
        items[2][3] = 0;
        updateItem(items[2]);

        findView(Res.id("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startReporting(getContext());
                playVerifyAnimation();
            }
        }, 500);
    }
}
