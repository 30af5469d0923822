/*
 * Starts loading the FFmpeg native libraries as soon as it is built, then reports the outcome to
 * any number of callers. The status lives in an Observable holder: the loader's callback moves it
 * to SUCCESS or FAILURE, and each load() call adds an observer. addObserver replays the current
 * status at once. A caller arriving after loading finished gets its result immediately, while an
 * earlier caller waits for the terminal setStatus.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.FfmpegSoLoader;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

public class FfmpegDynamicLoadHelper {
    private final FfmpegSoLoader loader;
    private final StatusHolder statusHolder = new StatusHolder();

    public FfmpegDynamicLoadHelper(Activity activity) {
        loader = new FfmpegSoLoader(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                statusHolder.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });

        // Loading begins in the constructor, so the status is at least STARTED before any load()
        // call.
        startLoading();
    }

    private void startLoading() {
        statusHolder.setStatus(Status.STARTED);
        loader.start();
    }

    public void load(AlListener<Void> listener) {
        load(true, listener);
    }

    public void load(final boolean showProgress, final AlListener<Void> listener) {
        if (showProgress) loader.showProgress();
        // Observers are never removed, so each listener stays attached to the holder.
        statusHolder.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = statusHolder.getStatus();
                // NOT_START and STARTED are ignored; the progress dialog is dismissed and the
                // listener called only on a terminal status.
                if (status == Status.SUCCESS || status == Status.FAILURE) {
                    if (showProgress) loader.dismissProgressDialog();
                    listener.onFinished(status == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }

    private static class StatusHolder extends Observable {

        private Status status = Status.NOT_START;

        public synchronized void setStatus(Status status) {
            this.status = status;
            // Observable.notifyObservers does nothing unless setChanged() was called first.
            setChanged();
            notifyObservers(status);
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Both steps run under the holder's lock, so a concurrent setStatus cannot fall
            // between registration and the replay.
            o.update(this, status);
        }

        public synchronized Status getStatus() {
            return status;
        }
    }

    private enum Status {
        /**
         * 未开始加载
         */
        NOT_START,

        /**
         * 正在加载
         */
        STARTED,

        /**
         * 加载失败
         */
        FAILURE,

        /**
         * 加载成功
         */
        SUCCESS
    }
}
