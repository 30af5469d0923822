/*
 * setPath fills the frame strip on a background thread, setRange sets the range and resets the
 * selection, and touches move whichever part ACTION_DOWN picked. Positions and x coordinates
 * convert through toX and toPosition over a track inset by one handle width on each side. start,
 * end and progress are shared by touch handling, setProgress and onDraw; each change calls
 * invalidate, and the listener hears each progress change along with whether the user made it.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * Picks the part of a video to keep: a strip of frames with a start and an end handle, and a
 * playhead between them. Positions are in milliseconds; the part kept is never shorter than the
 * minimum span given to setRange.
 */
public class VideoEditSeekBarView extends View {
    /**
     * The strip is split into this many equal cells, each showing a frame sampled at an even
     * fraction of the video.
     */
    private static final int FRAME_COUNT = 8;
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_PROGRESS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap[] frames = new Bitmap[FRAME_COUNT];
    /**
     * Handles sit outside the kept part, so the track is inset by this width on both sides to
     * leave them room.
     */
    private final int handleWidth = Res.dip2px(12);
    private OnChangedListener listener;

    private int min;
    private int max;
    private int minSpan;
    private int start;
    private int end;
    private int progress;
    /**
     * Chosen on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; moves act on whichever part
     * it names.
     */
    private int dragging = DRAG_NONE;

    public interface OnChangedListener {
        void onChanged(int progress, boolean fromUser);
    }

    public VideoEditSeekBarView(Context context) {
        super(context);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the frames of the strip from the video, away from the main thread.
     */
    public void setPath(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // The duration metadata is in milliseconds and getFrameAtTime takes
                    // microseconds: 10000 ms gives 10,000,000 us, so frame 3 is read at 3,750,000
                    // us.
                    long durationUs = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                    for (int i = 0; i < FRAME_COUNT; i++) {
                        // Samples run from 0 to 7/8 of the duration, so no frame is taken at the
                        // very end.
                        frames[i] = retriever.getFrameAtTime(durationUs * i / FRAME_COUNT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                // Reached on success or failure alike; postInvalidate because this runs off the
                // main thread.
                postInvalidate();
            }
        }).start();
    }

    /**
     * A new range selects all of it again; the same range keeps the selection.
     */
    public void setRange(int min, int max, int minSpan) {
        if (min != this.min || max != this.max) {
            this.min = min;
            this.max = max;
            start = progress = min;
            end = max;
        }
        // Capped at the range length so the start and end clamps stay ordered: range 0 to 3000
        // with minSpan 5000 gives 3000, which pins start at 0 and end at 3000.
        this.minSpan = Math.min(minSpan, max - min);
        invalidate();
    }

    public int getStartPosition() {
        return start;
    }

    public int getEndPosition() {
        return end;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = clamp(progress, start, end);
        invalidate();
        if (listener != null) {
            listener.onChanged(this.progress, false);
        }
    }

    public boolean isStartMoved() {
        return start != min;
    }

    public boolean isEndMoved() {
        return end != max;
    }

    /**
     * If low exceeds high, low wins: clamp(5, 8, 6) gives 8.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Linear map from the range onto the track; span is at least 1 so an empty range cannot divide
     * by zero. Width 1000, handle 36, range 0 to 10000: position 2500 gives 36 + 928 * 0.25 = 268.
     */
    private float toX(int position) {
        int span = Math.max(1, max - min);
        return handleWidth + (getWidth() - 2f * handleWidth) * (position - min) / span;
    }

    /**
     * Inverse of toX, rounded: x 268 gives 2500 again. The result can fall outside the range, so
     * callers clamp it.
     */
    private int toPosition(float x) {
        float track = Math.max(1, getWidth() - 2f * handleWidth);
        return min + Math.round((x - handleWidth) / track * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No range yet, so the touch is left for other views.
        if (max <= min) {
            return false;
        }
        float x = event.getX();
        int position;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag once it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The hit zone is one handle width either side of each handle; the start handle is
                // tested first, so it wins where the zones overlap.
                if (Math.abs(x - toX(start)) <= handleWidth) {
                    dragging = DRAG_START;
                } else if (Math.abs(x - toX(end)) <= handleWidth) {
                    dragging = DRAG_END;
                } else {
                    dragging = DRAG_PROGRESS;
                }
                // Falls through to move the dragged part to the touch.
            case MotionEvent.ACTION_MOVE:
                if (dragging == DRAG_START) {
                    // Start stays at least minSpan before end: end 8000 with minSpan 3000 lets
                    // start reach 5000 at most. Progress follows the moved handle.
                    start = position = clamp(toPosition(x), min, end - minSpan);
                } else if (dragging == DRAG_END) {
                    // End stays at least minSpan after start.
                    end = position = clamp(toPosition(x), start + minSpan, max);
                } else if (dragging == DRAG_PROGRESS) {
                    position = clamp(toPosition(x), start, end);
                } else {
                    // A move with no drag begun by a down here is not handled.
                    return false;
                }
                progress = position;
                invalidate();
                if (listener != null) {
                    listener.onChanged(position, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = DRAG_NONE;
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float trackLeft = handleWidth;
        float frameWidth = (width - 2f * handleWidth) / FRAME_COUNT;

        // Frames of the video, gray where none could be read.
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(trackLeft, 0, width - handleWidth, height, paint);
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = frames[i];
            if (frame != null) {
                // Each available frame is stretched to fill its cell.
                RectF dst = new RectF(trackLeft + i * frameWidth, 0, trackLeft + (i + 1) * frameWidth, height);
                canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), dst, null);
            }
        }
        if (max <= min) {
            return;
        }

        // The parts left out are dimmed.
        float startX = toX(start);
        float endX = toX(end);
        // Translucent black over the track outside start and end.
        paint.setColor(0x99000000);
        canvas.drawRect(trackLeft, 0, startX, height, paint);
        canvas.drawRect(endX, 0, width - handleWidth, height, paint);

        // The handles and the frame of the part kept.
        paint.setColor(Color.parseColor("#27c089"));
        // The start handle lies left of startX and the end handle right of endX, inside the
        // track's insets.
        canvas.drawRect(startX - handleWidth, 0, startX, height, paint);
        canvas.drawRect(endX, 0, endX + handleWidth, height, paint);
        // Also used as the playhead's width.
        float border = Res.dip2px(2);
        canvas.drawRect(startX, 0, endX, border, paint);
        canvas.drawRect(startX, height - border, endX, height, paint);

        // The playhead.
        paint.setColor(Color.WHITE);
        float progressX = toX(progress);
        canvas.drawRect(progressX - border / 2, 0, progressX + border / 2, height, paint);
    }
}
