package cn.m4399.operate;

/**
 * Progress of an upgrade step (check, download or install).
 *
 * @param <T> The data handed over when the step ends.
 */
public abstract class UpgradeProgress<T> {
    /**
     * The start and progress hooks do nothing unless overridden; only onFinished must be written.
     */
    public void onStart() {
    }

    /**
     * @param progress The step's own progress values, for a download the bytes done and in all.
     */
    public void onProgress(long... progress) {
    }

    public abstract void onFinished(int code, String message, T data);
}
