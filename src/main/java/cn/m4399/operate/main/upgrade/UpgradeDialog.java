/*
 * A dialog that walks the user through checking, downloading and installing an upgrade. Each phase
 * is a UiStep (CheckStep, DownloadStep, InstallStep) that rewrites the title, the state text, the
 * visible container and the positive button's label and handler. bindExtras starts with CheckStep,
 * and a check returning code 200 moves to DownloadStep or InstallStep. A finished download moves
 * to an auto-installing InstallStep. The steps share the current upgradeModel, a retry counter and
 * a static installStarted flag. Compelled upgrades cannot be cancelled, show no "next time" button
 * and quit the app on a quick double back press.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.UpgradeStatistics;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    /**
     * Two back presses closer together than this, on a compelled upgrade, dismiss the dialog and
     * quit the app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000L;
    /**
     * Static, so it is shared by every dialog instance. Constructing any InstallStep sets it, and
     * onWindowFocusChanged reads it to redraw the downloaded-size text.
     */
    private static boolean installStarted;

    /**
     * CheckStep replaces this with the fresh result on code 200. Every later step reads its sizes,
     * version name and files from whatever it holds then.
     */
    private UpgradeModel upgradeModel;
    /**
     * Counts download retries. It is incremented only in the download failure path, while the
     * install failure path merely reads it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Starts at 0, so the first back press yields a large interval and shows the hint rather than
     * quitting.
     */
    private long lastBackPressTime = 0L;

    /**
     * Used by DownloadStep's button and by the download retry button. On a mobile network it asks
     * for confirmation first, and only "go on" calls startDownload.
     */
    private final View.OnClickListener startDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // If the network is mobile, ask for user confirmation before fetching upgrade
            // resources, which might incur much data fee.
            if (Device.networkTypeIsMobile()) {
                new ConfirmDialog(getOwnerActivity(), new Builder()
                        .title(Res.string("m4399_ope_warning"))
                        .negativeButton(Res.string("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(Res.string("m4399_action_goon"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        UpgradeDialog.this.startDownload();
                                    }
                                }), Res.string("m4399_ope_upd_traffic_tip")).show();
            } else {
                startDownload();
            }
        }
    };

    /**
     * Download callbacks. Failure re-arms the positive button, and codes 0 and -1 hand over to an
     * auto-installing InstallStep.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        private DownloadProgressView progressView;

        @Override
        public void onStart() {
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... progress) {
            // The progress view is created once, on the first event, from progress[0] (bytes so
            // far) and progress[1] (total). Later events only update the byte count, because the
            // view redraws itself on its own 600 ms timer.
            if (progressView == null) {
                progressView = new DownloadProgressView(progress[0], progress[1]);
                progressView.scheduleRefresh();
            }
            progressView.setDownloadedBytes(progress[0]);
        }

        @Override
        public void onFinished(int code, String message, Void data) {
            // Both 0 and -1 are treated as a completed download.
            if (code == 0 || code == -1) {
                applyStep(new InstallStep(true));
                return;
            }

            setLoading(false);
            // Show error message when failed.
            ActivityExt.toast(message);

            // Let the user retry downloading until the retry limit is reached.
            if (retryCounter.hasRetriesLeft()) {
                retryCounter.increment();
                setPositiveAction(Res.string("m4399_action_retry"), startDownloadListener);
            } else {
                setPositiveAction(Res.string("m4399_action_retry"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityExt.toast(Res.string("m4399_ope_upd_retry_exceed"));
                    }
                });
            }
        }
    };

    /**
     * Shared by the install retry path and by the state-5 progress event, which both put an
     * "install now" button back.
     */
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpgradeManager.installOrMerge(upgradeModel, installProgress);
        }
    };

    /**
     * Install callbacks. progress[0] carries a state number, and only states 4 and 5 change the
     * UI.
     */
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            setTextRes(Res.id("m4399_ope_upd_tv_state"),
                    Res.string("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... progress) {
            long state = progress[0];
            // State 4 shows the merge text. State 5 stops the spinner, clears the state text and
            // offers the install button again. Other values are ignored.
            if (state == 4L) {
                setTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_state_merge"));
            } else if (state == 5L) {
                setLoading(false);
                setText2(Res.id("m4399_ope_upd_tv_state"), "");
                setPositiveAction(Res.string("m4399_ope_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onFinished(int code, String message, Void data) {
            // Code 0 leaves the UI untouched. On failure a toast shows, and the install button
            // comes back only while the download retry counter still allows it.
            if (code == 0) {
                return;
            }

            ActivityExt.toast(message);

            if (retryCounter.hasRetriesLeft()) {
                setLoading(false);
                setPositiveAction(Res.string("m4399_ope_upd_install_now"), installClickListener);
            }
        }
    };

    /**
     * Cancelable only when the upgrade is not compelled, so a compelled dialog can only be left
     * through onBackPressed's double-press quit.
     */
    public UpgradeDialog(Activity activity, UpgradeModel upgrade) {
        super(activity, new Builder()
                .cancelable(!upgrade.isCompel())
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_upgrade_dialog_native"))
        );
        setOwnerActivity(activity);

        // Keep the latest upgrade model.
        this.upgradeModel = upgrade;
    }

    /**
     * Reports click event 68, starts the download with downloadProgress as the callback, then
     * swaps the info area for the progress area and shows the spinner.
     */
    private void startDownload() {
        ClickEventReporter.reportEvent(68);

        UpgradeManager.downloadUpdate(upgradeModel, downloadProgress);

        setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), true);
        setLoading(true);
    }

    @Override
    protected void bindExtras() {
        // Show the game box upgrade entry if the upgrade model allows it.
        View boxUpgrade = findViewById(Res.id("m4399_ope_id_ll_box_upgrade"));
        // The box upgrade entry is GONE rather than INVISIBLE, so it takes no space when hidden.
        // Its click also reports event 68 and opens the game details page.
        boxUpgrade.setVisibility(upgradeModel.gameBoxButtonVisibility() ?
                View.VISIBLE : View.GONE);
        boxUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeStatistics.trackExternalUpdate(UpgradeStatistics.EXTERNAL_LABEL);
                ClickEventReporter.reportEvent(68);

                new GameBoxLauncher()
                        .setTraceRes(Res.string("m4399_ope_upd_check_external_update_trace"))
                        .forGameDetails()
                        .launchOn(getOwnerActivity());
            }
        });

        // Show upgrade message.
        ((TextView) findViewById(Res.id("m4399_ope_upd_tv_message"))).setText(
                Html.fromHtml(upgradeModel.upgradeMsg().replaceAll("\r\n", "<br/>")));
        // Formatted timestamp.
        TextView time = ((TextView) findViewById(Res.id("m4399_ope_upd_tv_time")));
        // The upgrade message has its CRLF breaks turned into <br/> before HTML parsing. dateline
        // is in milliseconds because parse multiplies the server's seconds by 1000, so 1700000000
        // seconds gives a yyyy-MM-dd date in November 2023.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeModel.dateline()));
        time.setText(Res.getString(Res.string("m4399_ope_upd_time"), timestamp));

        // The dialog always opens on the check step, whatever the model already knows about local
        // files.
        applyStep(new CheckStep());
    }

    @Override
    public void onBackPressed() {
        // Force upgrade should tap back to confirm with users
        if (upgradeModel.isCompel()) {
            // Example: with the last press at t=10000 ms, a press at 11500 gives an interval of
            // 1500 < 2000 and quits the app. A press at 13000 gives 3000, so it only shows the
            // hint again and restarts the window from 13000.
            long pressTime = System.currentTimeMillis();
            long fastPressInterval = pressTime - this.lastBackPressTime;
            if (fastPressInterval < BACK_PRESS_INTERVAL_MS) {
                dismiss();

                App.forceQuit(ProviderHub.getInstance().getActivity());
            } else {
                ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));
                this.lastBackPressTime = pressTime;
            }
        } else {
            // Normal upgrade can dismiss the dialog on it.
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus restarts the spinner animation if the spinner is visible.
        super.onWindowFocusChanged(hasFocus);

        // Try to restore the loading animation.
        ImageView icon = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));
        if (null != icon && icon.getVisibility() == View.VISIBLE) {
            CircleProgressController.apply(icon);
        }

        // Restore the textView after installation be cancelled.
        if (installStarted) {
            // The flag is static and is never cleared in this class, so once any InstallStep
            // exists, every focus change rewrites the state text with upgradeSize formatted in
            // megabytes.
            int primaryColor = Res.getColor(Res.color("m4399_ope_color_primary"));
            String downloadedSize = formatText("%.1fM",
                    upgradeModel.upgradeSize() / 1024.0f / 1024.0f);
            setText2(Res.id("m4399_ope_upd_tv_state"),
                    AlText.spanFormat(
                            Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                            new Pair<>(
                                    downloadedSize,
                                    new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                            new Pair<>(
                                    Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})
                    )
            );
        }
    }

    /**
     * Builds the button row. The positive container is always inflated, and the negative one plus
     * its divider only for optional upgrades, where "next time" simply dismisses.
     */
    @Override
    protected void bindContent() {
        setCanceledOnTouchOutside(false);

        // The positive button is always shown.
        inflateStub(Res.id("m4399_id_stub_positive_container"));

        // Whether the upgrade is forced.
        if (!upgradeModel.isCompel()) {
            // A forced upgrade will not show the next button.
            inflateStub(Res.id("m4399_id_stub_negative_container"));
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
            // Show the "next time ..." action.
            final TextView next = ((TextView) findViewById(Res.id("m4399_id_tv_negative")));
            next.setText(Res.string("m4399_ope_upd_action_next_time"));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // Only show positive button when the upgrade is forced.
            final TextView positive = ((TextView) findViewById(Res.id("m4399_id_tv_positive")));
            // With no negative button, the positive one gets the single-button background.
            positive.setBackgroundResource(
                    Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    /**
     * The positive button and the spinner take turns: loading hides the text and starts the
     * spinner. Stopping hides the spinner and drops its drawable, so no animation is left
     * attached.
     */
    private void setLoading(boolean loading) {
        setVisibleOrInvisible(Res.id("m4399_id_tv_positive"), !loading);
        ImageView loadingIcon = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));
        if (loading) {
            CircleProgressController.apply(loadingIcon);
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), false);
            loadingIcon.setImageDrawable(null);
        }
    }

    /**
     * Re-enables the button and replaces its text and listener. Each step therefore overrides
     * whatever handler the previous step installed.
     */
    private void setPositiveAction(int resId, View.OnClickListener listener) {
        TextView positive = ((TextView) findViewById(Res.id("m4399_id_tv_positive")));
        positive.setEnabled(true);
        positive.setText(resId);
        positive.setOnClickListener(listener);
    }

    private String formatText(String fmt, Object... args) {
        // Uses the default locale, so in some locales "%.1f" prints a comma as the decimal mark.
        return String.format(Locale.getDefault(), fmt, args);
    }

    /**
     * Steps run immediately on the calling thread. No current-step state is kept, so a step only
     * takes effect through the views it changes.
     */
    private void applyStep(UiStep step) {
        step.apply();
    }

    private interface UiStep {
        void apply();
    }

    /**
     * First step: it shows the info and an "update now" button that triggers checkForUpdate. Code
     * 200 replaces upgradeModel with the fresh result.
     */
    private class CheckStep implements UiStep {
        /**
         * Runs the update check. Code 200 adopts the returned model and moves to
         * InstallStep(false) if a prepared file exists, or to DownloadStep otherwise. Codes 10501
         * and 610 are only logged, so the dialog stays as it is.
         */
        private void requestCheck() {
            UpgradeManager.checkForUpdate(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setTextRes(Res.id("m4399_ope_upd_tv_state"),
                            Res.string("m4399_ope_upd_check_state"));

                }

                @Override
                public void onFinished(int code, String message, UpgradeInfo upgrade) {
                    if (code == 10501
                            || code == 610) {
                        UpgradeManager.logger.w(message);
                    } else if (code == 200) {
                        // The cast assumes checkForUpdate delivers an UpgradeModel as its
                        // UpgradeInfo.
                        upgradeModel = (UpgradeModel) upgrade;

                        applyStep(upgradeModel.havePreparedFile() ?
                                new InstallStep(false) : new DownloadStep());
                    } else {
                        ActivityExt.toast(message);

                        // Only the label changes to "retry". The listener is still the one set in
                        // apply, so tapping runs requestCheck again.
                        setTextRes(Res.id("m4399_id_tv_positive"), Res.string("m4399_action_retry"));
                        setLoading(false);
                    }
                }
            });
        }

        @Override
        public void apply() {
            // Resets to the info view with an empty state line. The "update now" button triggers
            // the check rather than the download.
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setText2(Res.id("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeModel.apkVersionName()));
            setPositiveAction(Res.string("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCheck();
                }
            });
        }
    }

    private class DownloadStep implements UiStep {
        /**
         * Sizes are bytes shown in megabytes with one decimal, e.g. 20971520 bytes gives "20.0M".
         * For a patch upgrade, the patch size is highlighted and the full APK size is highlighted
         * and struck through.
         */
        private CharSequence buildSizeText() {
            int primary = Res.getColor(Res.color("m4399_ope_color_primary"));
            String sourceSize = formatText("%.1fM",
                    upgradeModel.apkSizeByte() / 1024.0f / 1024.0f);

            if (upgradeModel.isPatchUpgrade()) {
                String patchSize = formatText("%.1fM",
                        upgradeModel.patchSizeByte() / 1024.0f / 1024.0f);
                return AlText.spanFormat(
                        Res.string("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(
                                patchSize,
                                new CharacterStyle[]{new ForegroundColorSpan(primary)}),
                        new Pair<>(
                                sourceSize,
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(primary), new StrikethroughSpan()})
                );
            } else {
                return AlText.spanFormat(
                        Res.string("m4399_ope_upd_fmt_apk_size"),
                        new Pair<>(
                                sourceSize,
                                new CharacterStyle[]{new ForegroundColorSpan(primary)}));
            }
        }

        @Override
        public void apply() {
            // Shows the size text and arms the download button, stopping any spinner left running
            // by the check.
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeModel.apkVersionName()));

            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);
            ((TextView) findViewById(Res.id("m4399_ope_upd_tv_state"))).setText(buildSizeText());

            setLoading(false);
            setPositiveAction(Res.string("m4399_ope_upd_action_download"), startDownloadListener);
        }
    }

    /**
     * Shows the downloaded size and either installs by itself or waits for a tap.
     */
    private class InstallStep implements UiStep {
        private final boolean autoInstall;

        public InstallStep(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Setting the static flag here means even a step that is never applied turns on the
            // focus-change redraw.
            installStarted = true;
        }

        @Override
        public void apply() {
            setTitle(Res.getString(
                    Res.string("m4399_ope_upd_install_title"), upgradeModel.apkVersionName()));

            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            TextView state = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));
            String downloadedSize = formatText("%.1fM",
                    upgradeModel.upgradeSize() / 1024.0f / 1024.0f);
            int primaryColor = Res.getColor(Res.color("m4399_ope_color_primary"));
            state.setText(AlText.spanFormat(
                    Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(
                            downloadedSize,
                            new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                    new Pair<>(
                            Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})
            ));

            // autoInstall comes from a finished download and starts installOrMerge on the main
            // looper after 1000 ms. A prepared file found during the check (false) shows an
            // "install now" button instead.
            if (autoInstall) {
                // Try to install the downloaded upgrade automatically.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.installOrMerge(upgradeModel, installProgress);
                    }
                }, 1000L);
            } else {
                setLoading(false);
                setPositiveAction(Res.string("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeManager.installOrMerge(upgradeModel, installProgress);
                            }
                        });
            }
        }
    }

    /**
     * Allows a retry while attempts <= 5. Starting from 0, failures one to six each increment, and
     * the seventh failure finds 6 and disables retrying, so six retries are offered.
     */
    private static class RetryCounter {
        private static final int MAX_ATTEMPTS = 5;
        private int attempts;

        public boolean hasRetriesLeft() {
            return attempts <= MAX_ATTEMPTS;
        }

        public void increment() {
            attempts++;
        }
    }

    /**
     * Redraws speed, size and percentage on a timer posted to the speed view, reading the byte
     * count that onProgress keeps updating.
     */
    private class DownloadProgressView {
        public static final int REFRESH_INTERVAL_MS = 600;
        private final float totalSize;
        private final TextView sizeView;
        private final TextView speedView;
        private final ProgressBar progressBar;
        private long downloadedBytes;
        private long lastBytes;

        public DownloadProgressView(long downloadedBytes, float totalSize) {
            this.totalSize = totalSize;
            speedView = ((TextView) findViewById(Res.id("m4399_ope_upd_tv_speed")));
            sizeView = ((TextView) findViewById(Res.id("m4399_ope_upd_tv_completed_size")));
            progressBar = ((ProgressBar) findViewById(Res.id("m4399_ope_upd_progress")));
            this.lastBytes = downloadedBytes;
            this.downloadedBytes = downloadedBytes;
        }

        private void refreshView() {
            speedView.setText(formatSpeed());
            sizeView.setText(formatText(
                    "%.1fM / %.1fM",
                    downloadedBytes / 1024.0f / 1024.0f, totalSize / 1024.0f / 1024.0f));
            // The percentage is truncated: 5242880 of 20971520 bytes gives 25.
            progressBar.setProgress((int) (downloadedBytes / totalSize * 100));
        }

        /**
         * The first refresh is posted with no delay. Each run records the current bytes as
         * lastBytes and reposts itself every 600 ms until downloaded bytes reach the total.
         */
        void scheduleRefresh() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView();

                    // Save the amount of current bytes.
                    lastBytes = downloadedBytes;

                    // Queue the refresh task if there are bytes to be downloaded.
                    if (downloadedBytes < totalSize) {
                        speedView.postDelayed(
                                (Runnable) this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setDownloadedBytes(long downloadedBytes) {
            this.downloadedBytes = downloadedBytes;
        }

        private String formatSpeed() {
            // The byte delta since the last refresh is divided by 0.6 s × 1024, giving KB/s. For
            // example, 614400 new bytes gives 1000.0 KB/S, and 1048576 gives about 1706.7 KB/S,
            // shown as "1.7 M/S".
            float speed = (downloadedBytes - lastBytes) / (REFRESH_INTERVAL_MS / 1000.0F * 1024);
            return speed < 1024 ? formatText("%.1f KB/S", speed) :
                    formatText("%.1f M/S", speed / 1024);
        }
    }
}
