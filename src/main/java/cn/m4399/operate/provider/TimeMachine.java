package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A clock that starts from a given time (the server's, in seconds) and, once started, ticks its
 * tasks every second on the main thread.
 */
public class TimeMachine {
    private static final long TICK_MILLIS = 1000L;
    /**
     * How far the device clock may stray from the reckoned server time, in seconds.
     */
    private static final long CLOCK_TOLERANCE_SECONDS = 300L;

    private final long baseSeconds;
    /**
     * elapsedRealtime counts on through sleep and ignores changes to the device clock, so now()
     * cannot be moved from the settings.
     */
    private final long createdAt = SystemClock.elapsedRealtime();
    private final List<TimeTask> tasks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            long elapsed = elapsedSeconds();
            // Iterates over a copy, so a task may add or remove tasks, itself included, inside
            // onTick.
            for (TimeTask task : new ArrayList<>(tasks)) {
                long consumed = elapsed - task.addedAt;
                task.onTick(consumed >= task.threshold, task.threshold, consumed, now());
            }

            // Checked again because a task may call stop() during its tick.
            if (running) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public TimeMachine(long baseSeconds) {
        this.baseSeconds = baseSeconds;
    }

    /**
     * The base time moved on by the seconds elapsed since this machine was made.
     */
    public long now() {
        return baseSeconds + elapsedSeconds();
    }

    /**
     * False while the device clock is set far away from the server's time.
     */
    public boolean isAllowed() {
        // With no server time there is nothing to compare, so the device clock is accepted.
        if (baseSeconds <= 0) {
            return true;
        }

        long deviceSeconds = System.currentTimeMillis() / 1000;
        // With base 1000, ten seconds later now() is 1010. A device clock at 1400 is 390 s off,
        // more than 300, so this is false.
        return Math.abs(deviceSeconds - now()) <= CLOCK_TOLERANCE_SECONDS;
    }

    public void start() {
        // Guards against posting a second tick loop. The first tick comes one second after start.
        if (running) {
            return;
        }

        running = true;
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void addTask(TimeTask task) {
        // Counts from now, so consumed is 0 when the task is added. Adding the same task again
        // resets its count and ticks it twice a second.
        task.addedAt = elapsedSeconds();
        tasks.add(task);
    }

    public void removeTask(TimeTask task) {
        tasks.remove(task);
    }

    private long elapsedSeconds() {
        // Whole seconds, truncated: 1999 ms counts as 1.
        return (SystemClock.elapsedRealtime() - createdAt) / 1000;
    }

    /**
     * Ticked every second with the seconds passed since it was added.
     */
    public abstract static class TimeTask {
        /**
         * Tasks are not removed when due: reached stays true on every tick after the threshold.
         */
        protected final long threshold;
        private long addedAt;

        public TimeTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * @param reached   Whether the threshold is reached.
         * @param threshold Seconds after which the task is due.
         * @param consumed  Seconds since the task was added.
         * @param now       The machine's time, in seconds.
         */
        public abstract void onTick(boolean reached, long threshold, long consumed, long now);
    }
}
