/*
 * Keeps recorded videos as timestamp-named .mp4 files in an op_video folder under the app's
 * external files directory, and their metadata as rows in a VideoDatabase table. Paths come from
 * newVideoPath or createVideoFile. generateThumbnail then reads a finished file on a background
 * thread, writes a JPEG frame next to it and inserts the row through saveModel. Type 0 rows are
 * listed by listRecords and type 1 rows by listPublished. Database calls are serialized on a
 * static LOCK shared by all instances, except touchRecord, which synchronizes on the database
 * object.
 */
package cn.m4399.operate.video.record.storage;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.format.Formatter;

import cn.m4399.operate.RecordFacade;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoRecordStorage {
    private static final String DEFAULT_DIR_NAME = "op_video";
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String DB_FILE_NAME = "OpVideo.db";
    private static final String DB_TABLE_NAME = "op_video";
    /**
     * Static, so every instance queues its database calls on the same monitor.
     */
    private static final Object LOCK = new Object();

    private final VideoDatabase database;
    private final String videoDir;
    /**
     * Set by createVideoFile(true) and returned by createVideoFile(false); null until a file has
     * been created.
     */
    private String currentVideoPath;

    public VideoRecordStorage() {
        this.videoDir = SdkFileIO.join(AlContext.appContext().
                getExternalFilesDir(null).
                getAbsolutePath(), DEFAULT_DIR_NAME);
        this.database = new VideoDatabase(DB_FILE_NAME, DB_TABLE_NAME);
    }

    public String newVideoPath() {
        // Builds a path only; neither the folder nor the file is created.
        return SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    public boolean videoExists(RecordInfo info) {
        return new File(info.videoPath).exists();
    }

    public RecordInfo latestRecord() {
        synchronized (LOCK) {
            RecordInfo[] videos = database.queryAll();
            // Rows come newest first, so index 0 is the latest record of any type.
            return videos.length > 0 ? videos[0] : null;
        }
    }

    public RecordInfo[] listRecords() {
        synchronized (LOCK) {
            return database.queryByType(0);
        }
    }

    /**
     * Create folder for video recordings.
     *
     * @return The absolute path of video folder, such as
     * "/Android/data/package-name/files/op_video"
     */
    public String ensureVideoDir() {
        SdkFileIO.mkdirsIfNeed(videoDir);
        return videoDir;
    }

    /**
     * Create a new media file for recording.
     *
     * @param create true to create a new media file, otherwise use the current
     *               media file's path.
     * @return The path of the new media file, if created, otherwise the current
     * media file's path.
     */
    public String createVideoFile(boolean create) {
        if (!create) {
            return currentVideoPath;
        }
        boolean created = SdkFileIO.mkdirs(videoDir);
        if (created) {
            long stamp = System.currentTimeMillis();
            // Names are millisecond timestamps such as "1234.mp4"; createNewFile returns false
            // when that name already exists, and null is then returned.
            currentVideoPath = SdkFileIO.join(videoDir, stamp + VIDEO_SUFFIX);
            try {
                created = new File(currentVideoPath).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!created) {
            return null;
        }
        RecordFacade.logger.v("use video file: {0}", currentVideoPath);
        return currentVideoPath;
    }

    public void touchRecord(String videoPath) {
        synchronized (database) {
            database.touchModel(videoPath);
        }
    }

    public RecordInfo[] listPublished() {
        synchronized (LOCK) {
            return database.queryByType(1);
        }
    }

    /**
     * Generate thumbnail and save to database.
     *
     * @param videoPath     The path of the video file.
     * @param publishedFlag Type of the record to save.
     */
    public void generateThumbnail(final String videoPath, final int publishedFlag) {
        ThumbnailTask task = new ThumbnailTask();
        // Both arguments are passed as strings and the flag is parsed back in doInBackground; the
        // row appears only after the task finishes.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath, String.valueOf(publishedFlag));
    }

    void saveModel(RecordInfo info) {
        synchronized (LOCK) {
            database.insertModel(info);
        }
    }

    public void deleteVideo(RecordInfo info, boolean deleteFiles) {
        if (deleteFiles) {
            // Delete the files.
            SdkFileIO.rm(info.videoPath);
            SdkFileIO.rm(info.thumbnailPath);
        }

        // Delete the record from the database.
        synchronized (LOCK) {
            database.deleteModel(info.key);
        }
    }

    public RecordInfo findByPath(String path) {
        synchronized (LOCK) {
            return database.findByPath(path);
        }
    }

    /**
     * The file at the path, or null when there is none.
     */
    public File getFile(String path) {
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /**
     * Statistics of the file system that holds the video folder.
     */
    public StatFs stats() {
        // Creates the folder first so that StatFs is given an existing path.
        return new StatFs(ensureVideoDir());
    }

    public String formatSize(long bytes) {
        return Formatter.formatFileSize(AlContext.appContext(), bytes);
    }

    public String formatDuration(long duration) {
        // Rounds milliseconds to whole seconds, then splits them: 3725400 ms rounds to 3725 s,
        // which gives 1 hour, 125/60 = 2 minutes and 5 seconds, shown as "1:02:05"; 65400 ms
        // becomes 65 s, shown as "01:05".
        long mills = Math.round(duration / 1000.f);
        long secs = mills % 60;
        long mins = mills % 3600 / 60;
        long hours = mills / 3600;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, mins, secs);
        } else {
            return String.format(Locale.CHINA, "%02d:%02d", mins, secs);
        }
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int MAX_FRAMES = 5;
        /**
         * In microseconds, as getFrameAtTime expects, so frames are tried at 0, 0.5, 1.0, 1.5 and
         * 2.0 seconds.
         */
        private static final int FRAME_INTERVAL_US = 500 * 1000;

        @Override
        protected Void doInBackground(String... strings) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String videoPath = strings[0];
                retriever.setDataSource(videoPath);

                // strings[0] is the video path and strings[1] the type from generateThumbnail.
                int type = Integer.parseInt(strings[1]);
                long duration;
                // Type 2 scales the duration from RecordSettings by 1000 instead of reading
                // metadata, and is then stored as type 0 so that it appears in listRecords.
                if (type == 2) {
                    duration = RecordSettings.getSelectedDuration() * 1000L;

                    type = 0;
                } else {
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration makes parseLong throw; the catch then skips saving, as
                    // does a duration of zero or less.
                    duration = Long.parseLong(durationStr);
                }

                if (duration > 0) {
                    // Find one to generate the thumbnail.
                    Bitmap thumbnail = null;
                    for (int i = 0; i < MAX_FRAMES; i++) {
                        thumbnail = retriever.getFrameAtTime(i * FRAME_INTERVAL_US,
                                MediaMetadataRetriever.OPTION_CLOSEST);
                        // Stops at the first frame found; if all five tries fail, thumbnail stays
                        // null.
                        if (thumbnail != null) break;
                    }

                    saveThumbnail(videoPath, duration, type, thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void saveThumbnail(final String videoPath, long duration, int type, final Bitmap thumbnail) {
            // Stays empty when no frame was found; the row is saved either way.
            String thumbnailPath = "";

            if (thumbnail != null) {
                try {
                    // Swaps the .mp4 suffix, so "1234.mp4" gets "1234-thumbnail.jpg" in the same
                    // folder; 100 is the highest JPEG quality.
                    thumbnailPath = videoPath.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File thumbnailFile = new File(thumbnailPath);
                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    RecordFacade.logger.v("write thumbnail {0} success", thumbnailPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Save into the database.
            RecordInfo info = new RecordInfo(videoPath, thumbnailPath,
                    duration,
                    type,
                    ProviderHub.getInstance().getUserModel().uid);
            // Goes through saveModel so the insert takes LOCK; a row whose key already exists is
            // left unchanged by INSERT OR IGNORE.
            saveModel(info);
        }
    }
}
