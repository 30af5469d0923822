/*
 * Shows a full-screen editor that plays one input video on a SurfaceView and lets the user choose
 * a start and an end on a seek bar before exiting or publishing. The MediaPlayer is created when
 * the surface appears and released when it is destroyed, keeping its position in between. A
 * main-thread Runnable polls playback to move the bar and stop at the selection end. Exit and
 * publish share one atomic flag, so only one of those flows runs at a time. An edited range is
 * clipped through a chain of listener classes (space check, ffmpeg load, progress dialog) before
 * its output path is used.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.FileAccessChecker;
import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.VideoTipsLoader;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频编辑。
 * <p>
 * 视频可裁剪，设置开始点和结束点，只用选中的区间生成新视频。支持预览当前选中片段。
 */
public class VideoEditFragment extends AbsFullScreenFragment {
    public static final String KEY_INPUT = "input";
    public static final String KEY_OUTPUT = "output";
    public static final String KEY_TIPS_OKAYED = "video_edit_tips_okayed";
    /**
     * A position within this many milliseconds of the selection end counts as being at the end.
     * Pressing play there restarts from the selection start.
     */
    private static final int NEAR_END_THRESHOLD_MS = 100;

    // 主线程 Handler
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 退出或发布进行中的标记，防止重复点击触发多个对话框
    private final AtomicBoolean exiting = new AtomicBoolean(false);
    // 标记页面是否已开始结束，保证结束流程只执行一次
    private final AtomicBoolean finishing = new AtomicBoolean(false);

    // 裁剪工具，可停止或设置进度监听
    VideoClipper clipper;
    /**
     * A load is requested when the page starts, again before each clip, and once more when the
     * page finishes.
     */
    FfmpegDynamicLoadHelper ffmpegLoader;

    // 上次裁剪成功的区间，相同区间不再重复裁剪
    ClipRange lastClip;
    /**
     * Clips are written here; this path is published only when the selection was edited, otherwise
     * the input path is used.
     */
    private String outputPath;
    private String inputPath;

    // Video playing
    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private MediaPlayer player;
    /**
     * Both sizes are zero until the player reports a video size, and while either is zero
     * updateVideoSize does nothing.
     */
    private int videoWidth;
    private int videoHeight;
    // 播放器释放时，记录当前位置，供恢复时定位
    private int savedPosition;
    /**
     * Set only by startPlayback and cleared by pausing or completion, so the completion listener
     * ignores completions of playback it did not start.
     */
    private boolean playing;
    // 信息提示
    private FrameLayout tipsLayout;
    // 播放按钮
    private ImageButton playButton;
    // 片段选择
    private VideoEditSeekBarView seekBar;

    // seek animation cache
    private ValueAnimator seekAnimator;
    /**
     * Polls the player while playing, moving the bar to the current position and rescheduling
     * itself. Each wait is at most 33 ms and never goes past the selection end: with end 10000 and
     * current 9980 it runs again after 20 ms. Once the end is reached it stops rescheduling. It
     * pauses unless the end is the video end, where the completion listener takes over.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == player) {
                return;
            }
            final int endMs = seekBar.getEndPosition();
            final int curMs = player.getCurrentPosition();
            if (curMs < endMs) {
                seekBar.setProgress(curMs);
                handler.postDelayed(this,
                        Math.min(33L /* a frame takes around 30ms at 30fps */, endMs - curMs));
            } else {
                if (endMs != player.getDuration()) {
                    // Stop at the end of the selection unless it is the end of the video
                    pausePlayback();
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setOrientation(1);
    }

    @Override
    public boolean onBackPressed() {
        exitPage();
        // Returning true consumes the back press; exitPage then decides whether the page actually
        // closes.
        return true;
    }

    /**
     * Creates the ffmpeg loader and clipper and reads both paths from the arguments. A failed
     * ffmpeg load ends the page through finishEditing. The method always returns true.
     */
    @Override
    protected boolean isStateValid() {
        ffmpegLoader = new FfmpegDynamicLoadHelper(nonNullActivity());
        ffmpegLoader.load(false, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (!result.success()) {
                    finishEditing();
                }
            }
        });
        clipper = new VideoClipper();

        final Bundle args = getArguments();
        inputPath = args.getString(KEY_INPUT);
        outputPath = args.getString(KEY_OUTPUT);

        return true;
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(Res.id("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(Res.id("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(Res.id("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(Res.id("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(Res.id("m4399_ope_id_sb_seek_bar"));

        // The animator must exist before any seek bar change can reach seekTo, which uses it for
        // jumps to the selection end.
        initSeekAnimator();

        // 退出按钮
        setOnClick(Res.id("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        // 发布按钮
        setOnClick(Res.id("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        // Tips
        hideTips();
        if (!isTipsOkayed()) {
            loadTips();
        }
        setOnClick(Res.id("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        // Seek bar
        seekBar.setPath(inputPath);
        // Only react to changes made by the user
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int progress, boolean fromUser) {
                if (fromUser) {
                    // Pausing first also stops progressUpdater, so it cannot pull the bar back to
                    // the player position while the user is dragging.
                    pausePlayback();
                    seekTo(progress);
                }
            }
        });

        // toggle play/pause
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while no player exists, which is the case whenever the surface
                // is absent.
                if (null != player) {
                    if (player.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        // 可视区域大小或位置变化时，重新计算、调整 SurfaceView 大小
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                // Resizes only when the bounds actually changed. A later pass with the same
                // bounds, such as one after updateVideoSize applies an unchanged size, does no
                // work.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoSize();
                }
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // A player is built for each new surface. Any setup exception, such as a bad
                    // data source, is logged and leads to the error dialog, whose button ends the
                    // page.
                    initPlayer(surfaceHolder);
                } catch (Exception e) {
                    RecordFacade.logger.e(e.getMessage());
                    showVideoErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                    int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Releasing saves the current position into savedPosition, and onPrepared seeks
                // back to it when a new surface creates the next player.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_ope_video_edit");
    }

    private void markTipsOkayed() {
        SdkPreference.set(KEY_TIPS_OKAYED, true);
    }

    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        // Tune video container to full present
        final RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.bottomMargin = params.topMargin = Res.dip2px(40);
        videoContainer.setLayoutParams(params);
    }

    private void showTips(String tips) {
        setText3(Res.id("m4399_ope_id_tv_tips_text"), tips);

        tipsLayout.setVisibility(View.VISIBLE);

        // Tune video container to give room for tips layout
        final RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.topMargin = Res.dip2px(16);
        params.bottomMargin = Res.dip2px(22);
        videoContainer.setLayoutParams(params);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        // Fades the button in over 300 ms each time playback pauses or completes.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        playButton.startAnimation(animation);
    }

    private void hidePlayButton() {
        // View.INVISIBLE
        playButton.setVisibility(View.INVISIBLE);
    }

    private void startProgressUpdates() {
        // Posting instead of calling run directly makes the first update happen on a later pass of
        // the main loop.
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private void initSeekAnimator() {
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());

        // Each animation frame seeks the player to the interpolated position with a null seek
        // listener, giving a decelerating scrub. seekAndNotify cancels the animation first, so
        // these seeks cannot overwrite its listener.
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                seekPlayer(animatedValue, null);
            }
        });
    }

    /**
     * Fits the SurfaceView inside its parent while keeping the video's aspect ratio.
     * Cross-multiplying compares the ratios without division: a 1920x1080 video in a 1000x1000
     * parent gives 1920000 > 1080000, so the width is 1000 and the height is 1000*1080/1920 = 562.
     * The early return for any zero size also prevents division by zero.
     */
    private void updateVideoSize() {
        final ViewGroup container = (ViewGroup) surfaceView.getParent();
        final int containerWidth = container.getWidth();
        final int containerHeight = container.getHeight();
        if (0 == videoWidth || 0 == videoHeight || 0 == containerWidth || 0 == containerHeight) {
            return;
        }

        // 按视频宽高比计算 SurfaceView 宽高，适配父容器
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (videoWidth * containerHeight > containerWidth * videoHeight) {
            params.width = containerWidth;
            params.height = containerWidth * videoHeight / videoWidth;
        } else {
            params.width = containerHeight * videoWidth / videoHeight;
            params.height = containerHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    /**
     * Binds a new player to the surface and the input file and registers the size, prepare,
     * completion and error listeners. It then prepares asynchronously, so duration and seeking are
     * used only from onPrepared. Exceptions thrown before prepareAsync propagate to
     * surfaceCreated.
     */
    private void initPlayer(SurfaceHolder holder) throws Exception {
        player = new MediaPlayer();
        // AudioAttributes exist from API 21 on; older versions fall back to the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            player.setAudioAttributes(attrs);
        } else {
            //noinspection deprecation
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        player.setDisplay(holder);
        player.setScreenOnWhilePlaying(true);
        player.setDataSource(this.inputPath);

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateVideoSize();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Color.alpha(0) evaluates to 0, so the surface view's background becomes fully
                // transparent once the player is ready.
                surfaceView.setBackgroundColor(Color.alpha(0));
                // The seek bar range spans the whole video in milliseconds, from 0 to the player's
                // duration.
                seekBar.setRange(0, player.getDuration(), 1000);
                // Restores the position that releasePlayer saved; before any release savedPosition
                // is 0, so playback starts at the beginning.
                seekTo(savedPosition);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only handle completion of a playback started here
                if (playing) {
                    stopProgressUpdates();
                    seekBar.setProgress(seekBar.getEndPosition());
                    showPlayButton();
                    playing = false;
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                RecordFacade.logger.e("video error: what {0}, extra {1}", what, extra);
                showVideoErrorDialog();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.prepareAsync();
    }

    /**
     * Does nothing unless a player exists and is playing, so surfaceDestroyed, finishEditing and
     * the seek bar handler can call it unconditionally.
     */
    private void pausePlayback() {
        if (null != player && player.isPlaying()) {
            player.pause();
            playing = false;
            stopProgressUpdates();
            showPlayButton();
        }
    }

    /**
     * With the end at 20000, any position from 19900 to 20100 counts as near.
     */
    private boolean isNearEnd(int position) {
        return Math.abs(position - seekBar.getEndPosition()) <= NEAR_END_THRESHOLD_MS;
    }

    /**
     * If the bar is within 100 ms of the selection end, playback restarts from the selection
     * start, and the player only starts in the seek-complete callback. For example, with end 20000
     * and progress 19950 it seeks to the start first. Otherwise it starts at the current position.
     */
    private void startPlayback() {
        if (null == player || player.isPlaying()) {
            return;
        }
        // 播放头已在选区末端时，先跳回选区起点再播放
        if (isStartNear()) {
            seekAndNotify(seekBar.getStartPosition(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    hidePlayButton();
                    player.start();
                    playing = true;
                    // Polling starts once playback has begun after the seek.
                    startProgressUpdates();
                }
            });
        } else {
            hidePlayButton();
            player.start();
            playing = true;
            startProgressUpdates();
        }
    }

    private void releasePlayer() {
        if (null != player) {
            // 保存停机时位置，便于切回时跳转
            savedPosition = player.getCurrentPosition();

            this.player.reset();
            this.player.release();
            // With the field null, every player method and the tap handler skip their work until a
            // new surface creates another player.
            this.player = null;
        }
    }

    /**
     * Replaces the player's seek-complete listener on every call, null included, and then seeks.
     * From API 26 it seeks to the closest frame; older versions use plain seekTo, which may land
     * on a nearby sync frame.
     */
    private void seekPlayer(int position, MediaPlayer.OnSeekCompleteListener listener) {
        if (null != player) {
            player.setOnSeekCompleteListener(listener);
            if (Build.VERSION.SDK_INT >= 26) {
                player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo(position);
            }
        }
    }

    /**
     * 取消之前可能存在的拖动动画后重新跳转
     */
    private void seekAndNotify(int position, MediaPlayer.OnSeekCompleteListener listener) {
        cancelSeekAnimation();
        seekPlayer(position, listener);
    }

    private void cancelSeekAnimation() {
        if (null != seekAnimator && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    /**
     * 跳转到 progress：若 progress 为选区右端点，则从其前 5 秒（不早于当前位置）处以动画跳转过去，否则直接跳转。
     */
    private void seekTo(int progress) {
        // Cancelling first stops an earlier animated scrub from issuing further seeks after this
        // jump.
        cancelSeekAnimation();
        if (null == player) {
            return;
        }
        // Example: at position 2000 with end 20000 the animation runs from 15000 to 20000. At
        // 18000 it runs from 18000 to 20000. If the current position is beyond the end, it runs
        // backwards to the end.
        if (null != seekAnimator && progress == seekBar.getEndPosition()) {
            final int start = Math.max(player.getCurrentPosition(), progress - 5000);
            seekAnimator.setIntValues(start, progress);
            seekAnimator.start();
        } else {
            seekPlayer(progress, null);
        }
    }

    /**
     * True when the seek bar's progress lies within NEAR_END_THRESHOLD_MS of the selection end, as
     * judged by isNearEnd.
     */
    private boolean isStartNear() {
        return isNearEnd(seekBar.getProgress());
    }

    /**
     * compareAndSet lets exactly one caller win until clearExitFlag runs. Taps on back, exit or
     * publish in the meantime return without acting.
     */
    private boolean tryBeginExit() {
        return exiting.compareAndSet(false, true);
    }

    /**
     * Without edits the page finishes at once. With edits, a non-cancelable dialog offers three
     * choices: discard (finish without clipping), save (clip, then record the output as the file
     * name and finish), or close. Every choice clears the exiting flag. The save choice clears it
     * only after the clip reports, so a failed clip leaves the page open and usable.
     */
    private void exitPage() {
        if (tryBeginExit()) {
            if (hasEdits()) {
                final AbsDialog.Builder builder = new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_video_edit_exit_dialog"))
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .title(Res.string("m4399_ope_video_edit_exit_dialog_title"))
                        .cancelable(false)
                        .negativeButton(
                                Res.string("m4399_ope_video_edit_exit_dialog_negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finishEditing();
                                        clearExitFlag();
                                    }
                                })
                        .positiveButton(
                                Res.string("m4399_ope_video_edit_exit_dialog_positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        clip(new AlListener<Void>() {
                                            @Override
                                            public void onFinished(AlResult<Void> result) {
                                                if (result.success()) {
                                                    RecordFacade.setFileName(outputPath);
                                                    finishEditing();
                                                }
                                                clearExitFlag();
                                            }
                                        });
                                    }
                                });
                new ActionDialog(nonNullActivity(), builder) {
                    @Override
                    protected void bindExtras() {
                        final Dialog dialog = this;
                        // The close button only dismisses the dialog and clears the flag, leaving
                        // the editor as it was.
                        setOnClick(Res.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                clearExitFlag();
                            }
                        });
                    }
                }.show();
            } else {
                finishEditing();
                clearExitFlag();
            }
        }
    }

    private void clearExitFlag() {
        exiting.set(false);
    }

    /**
     * Publishes the clipped output when the selection was edited, otherwise the original input, by
     * opening the record flow through showConfirm. After that flow opens, the exiting flag is
     * released 500 ms later rather than at once, so a quick repeated tap cannot start it twice. A
     * failed clip releases the flag immediately.
     */
    private void publish() {
        if (tryBeginExit()) {
            if (hasEdits()) {
                clip(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            showConfirm(outputPath);
                            clearExitFlagDelayed(500);
                        } else {
                            clearExitFlag();
                        }
                    }
                });
            } else {
                showConfirm(inputPath);
                clearExitFlagDelayed(500);
            }
        }
    }

    /**
     * Runs at most once. Even if ffmpeg failed to load, the activity still finishes once
     * the load reports.
     */
    private void finishEditing() {
        if (finishing.compareAndSet(false, true)) {
            // Playback stops and the player and clipper are released before the activity is asked
            // to finish.
            pausePlayback();

            releasePlayer();

            clipper.release();

            ffmpegLoader.load(false, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    finishActivity2();
                }
            });
        }
    }

    /**
     * True once either handle of the seek bar has moved. Otherwise publish uses the input file
     * unchanged and exit needs no confirmation.
     */
    private boolean hasEdits() {
        return seekBar.isStartMoved() || seekBar.isEndMoved();
    }

    private boolean isTipsOkayed() {
        return SdkPreference.get(KEY_TIPS_OKAYED, false);
    }

    private void loadTips() {
        // Tips appear only for a successful fetch whose editTips text is non-empty; a failed fetch
        // leaves them hidden.
        VideoTipsLoader.fetchTips(new AlListener<VideoTipsLoader.VideoTips>() {
            @Override
            public void onFinished(AlResult<VideoTipsLoader.VideoTips> result) {
                if (result.success()) {
                    final String tips = result.data().editTips;
                    if (AlText.nonEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    /**
     * Opens the non-cancelable progress dialog. The clip itself starts in the dialog's bindExtras,
     * and its outcome reaches listener through ClipProgressListener.
     */
    void showClipProgress(final ClipRange clipRange, final AlListener<Void> listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_video_edit_progress_dialog"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .title(Res.string("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ClipProgressDialog(this, nonNullActivity(), builder, clipRange, listener).show();
    }

    /**
     * Sends the clipped duration, as a string field of a JSON extension, with event code 77. A
     * JSON error is only printed and nothing is reported.
     */
    void reportDuration(long durationMs) {
        final JSONObject json = new JSONObject();
        try {
            json.put("duration", Long.toString(durationMs));
            ClickEventReporter.reportEventWithExtend(77, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so its confirm button, which ends the page, is the only way
     * out.
     */
    private void showVideoErrorDialog() {
        final AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("m4399_ope_video_edit_video_error_dialog_title"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishEditing();
                            }
                        });
        new ConfirmDialog(nonNullActivity(), builder,
                Res.string("m4399_ope_video_edit_video_error_dialog_message"))
                .show();
    }

    /**
     * Opens the record flow with the given video. The editor finishes only when that flow reports
     * success and otherwise stays open for more edits.
     */
    private void showConfirm(String path) {
        RecordFacade.startRecord(nonNullActivity(), path, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    finishEditing();
                }
            }
        });
    }

    private void clearExitFlagDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearExitFlag();
            }
        }, delay);
    }

    /**
     * Builds the range from the seek bar: start 3000 and end 13000 give startMs 3000 and
     * durationMs 10000. A range equal to lastClip reports OK at once, because it was already
     * clipped successfully. Otherwise the output directory is checked against a threshold of the
     * input size plus 50,000,000, and ClipStartListener carries the chain on from there.
     */
    private void clip(final AlListener<Void> listener) {
        final ClipRange clipRange = new ClipRange(inputPath, seekBar.getStartPosition(),
                seekBar.getEndPosition() - seekBar.getStartPosition(), outputPath);
        if (clipRange.equals(lastClip)) {
            listener.onFinished(AlResult.OK);
            return;
        }

        File input = new File(inputPath);
        final long waterLine = input.length() + 50000000L;
        final String dir = "" + new File(clipRange.outputPath).getParent();
        final FileAccessChecker checker = new FileAccessChecker(waterLine);
        checker.check(nonNullActivity(), dir, new ClipStartListener(this, clipRange, listener));
    }

    /**
     * Describes one clip request. Two ranges are equal when all four fields match, and
     * TextUtils.equals treats two null paths as equal.
     */
    static class ClipRange {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipRange(String inputPath, long startMs, long durationMs, String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ClipRange) {
                final ClipRange range = (ClipRange) obj;

                return TextUtils.equals(inputPath, range.inputPath)
                        && startMs == range.startMs
                        && durationMs == range.durationMs
                        && TextUtils.equals(outputPath, range.outputPath);
            }

            return false;
        }
    }
}
