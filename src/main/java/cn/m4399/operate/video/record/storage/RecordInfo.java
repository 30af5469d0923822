package cn.m4399.operate.video.record.storage;

import android.database.Cursor;

import cn.m4399.operate.support.security.Sign;

/**
 * One row of the video table. Type 0 is a kept video (my videos), type 1 an edited draft. The key
 * is the MD5 of the video path, so registering the same file twice keeps one row.
 */
public class RecordInfo {
    String key;
    int type;
    String uid;
    String videoPath;
    /**
     * Length of the video in milliseconds.
     */
    long duration;
    String thumbnailPath;
    long createdAt;
    long updatedAt;
    boolean published;
    String origin;

    private RecordInfo() {
    }

    RecordInfo(String videoPath, String thumbnailPath, long duration, int type, String uid) {
        // A null path throws.
        this.key = Sign.md5(videoPath);
        this.type = type;
        this.uid = uid;
        this.videoPath = videoPath;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        // Both times start equal.
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        // Empty, not null, so the row's origin is never null.
        this.origin = "";
    }

    static RecordInfo fromCursor(Cursor cursor) {
        RecordInfo info = new RecordInfo();
        info.key = cursor.getString(cursor.getColumnIndex("key"));
        info.type = cursor.getInt(cursor.getColumnIndex("type"));
        info.uid = cursor.getString(cursor.getColumnIndex("uid"));
        // The video path is stored in the mp4 column.
        info.videoPath = cursor.getString(cursor.getColumnIndex("mp4"));
        info.duration = cursor.getLong(cursor.getColumnIndex("duration"));
        info.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail"));
        info.createdAt = cursor.getLong(cursor.getColumnIndex("createdAt"));
        info.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        // Stored as 1 or 0. Any other value reads as not published.
        info.published = cursor.getInt(cursor.getColumnIndex("published")) == 1;
        info.origin = cursor.getString(cursor.getColumnIndex("origin"));
        return info;
    }

    /**
     * The values in the column order of the table, for its INSERT statement.
     */
    Object[] toBindArgs() {
        // The order must match the table's columns. Published is written as 1 or 0, which
        // fromCursor reads back.
        return new Object[]{key, type, uid, videoPath, duration, thumbnailPath,
                createdAt, updatedAt, published ? 1 : 0, origin};
    }

    /**
     * The video path, which identifies the record in storage and is what the editor opens.
     */
    public String getId() {
        return videoPath;
    }

    public int getType() {
        return type;
    }

    public long getEditTime() {
        return updatedAt;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Leaves out updatedAt, published and origin.
        return "RecordInfo{key='" + key + "', type=" + type + ", uid='" + uid
                + "', videoPath='" + videoPath + "', duration=" + duration
                + ", thumbnailPath='" + thumbnailPath + "', createdAt=" + createdAt + '}';
    }
}
