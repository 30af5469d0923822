package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.io.File;

/**
 * Checks that a directory for videos can be written and has room enough left.
 */
public class FileAccessChecker {
    /**
     * The free space asked for by default, in bytes.
     */
    private static final long DEFAULT_WATER_LINE = 100 * 1024 * 1024L;

    /**
     * Inclusive bound: a directory with exactly waterLine bytes free passes, and 0 accepts any
     * writable directory.
     */
    private final long waterLine;

    public FileAccessChecker() {
        // 100 * 1024 * 1024 = 104,857,600 bytes.
        this(DEFAULT_WATER_LINE);
    }

    /**
     * @param waterLine The free space asked for, in bytes.
     */
    public FileAccessChecker(long waterLine) {
        this.waterLine = waterLine;
    }

    /**
     * Whether the directory exists (it is made if need be), can be written and has the free space.
     */
    public boolean hasAccess(String dir) {
        File file = new File(dir);
        // mkdirs runs only when the path is not a directory yet. A failed mkdirs, or a file at the
        // path, gives false before the space is read.
        return (file.isDirectory() || file.mkdirs()) && file.canWrite() && file.getUsableSpace() >= waterLine;
    }

    /**
     * Tells the listener OK when the directory can take the video; else the user is told that the
     * storage is short, and the listener gets BAD.
     */
    public void check(Activity activity, String dir, AlListener<Void> listener) {
        if (hasAccess(dir)) {
            listener.onFinished(AlResult.OK);
        } else {
            // Without an activity no toast is shown, but the listener is still told BAD.
            if (null != activity) {
                ActivityExt.toast(Res.string("m4399_record_insufficient_storage_space_tip"));
            }
            listener.onFinished(AlResult.BAD);
        }
    }
}
