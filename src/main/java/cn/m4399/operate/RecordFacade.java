/*
 * Static entry points for screen recording that forward each call to the RecordContainer
 * singleton, plus a shared logger named "Record".
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

public class RecordFacade {
    public static final JULLogger logger = JUL.getLogger("Record");

    private static RecordContainer recorder() {
        return RecordContainer.getInstance();
    }

    public static boolean isRecordShowing() {
        // Returns the container's isSupported result.
        return recorder().isSupported();
    }

    public static boolean isRecordable() {
        // Returns the container's isFirstEnter result.
        return recorder().isFirstEnter();
    }

    public static void startRecord(Activity activity, String record, AlListener<Void> lis) {
        recorder().publish(activity, record, lis);
    }

    public static void setFileName(String name) {
        recorder().markStatus(name);
    }

    public static void resumeRecord(Activity act) {
        // The menu opens only when canStart allows it; otherwise this call does nothing.
        if (recorder().canStart()) {
            recorder().openMenu(act);
        }
    }

    public static void clearRecordFile() {
        // The video file path is built and removed only in container state 4; in any other state
        // nothing is deleted.
        if (recorder().getState() == 4) {
            String record = RecordContainer.getInstance().storage.createVideoFile(false);
            SdkFileIO.rm(record);
        }
    }
}
