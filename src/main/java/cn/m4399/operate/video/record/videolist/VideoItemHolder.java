/*
 * Binds a RecordInfo to its row: the formatted duration and a thumbnail looked up in
 * VideoListFragment's shared cache, decoded from the file on a miss and then cached.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.RecordInfo;

/**
 * One video of a list: its thumbnail, decoded once through the lists' shared cache, and its length.
 */
class VideoItemHolder extends AlViewHolder<RecordInfo> {
    ImageView thumbnail;
    TextView duration;

    @Override
    protected void initView(View itemView) {
        thumbnail = itemView.findViewById(Res.id("m4399_record_video_iv_thumbnail"));
        duration = itemView.findViewById(Res.id("m4399_record_video_tv_duration"));
    }

    @Override
    protected void bind(int position, RecordInfo item) {
        duration.setText(RecordContainer.getInstance().storage.formatDuration(item.getDuration()));

        String path = item.getThumbnailPath();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            // The cache may be null; then every bind decodes the file again and nothing is stored.
            bitmap = VideoListFragment.thumbCache == null ? null : VideoListFragment.thumbCache.get(path);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path, VideoListFragment.decodeOptions);
                if (bitmap != null && VideoListFragment.thumbCache != null) {
                    VideoListFragment.thumbCache.put(path, bitmap);
                }
            }
        }
        // A null bitmap, from an empty path or a failed decode, clears the image left by an
        // earlier item in a reused row.
        thumbnail.setImageBitmap(bitmap);
    }
}
