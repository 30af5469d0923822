/*
 * Shared base for the video grid screens. Subclasses supply the storage query, list type, holder
 * class and item layout. This class loads the entries whose videos exist, shows them in a
 * GridView, and manages edit mode with per-item checkboxes, select-all and a confirmed bulk
 * delete. videos and selectedFlags are parallel lists, and each add or remove keeps them
 * index-aligned, while selectedCount tracks the checked items. initViews must run first, because
 * it loads the lists and builds the adapter the other methods use. After later resumes, a delayed
 * refreshVideos drops entries whose files have vanished or whose stored type no longer matches
 * this list.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.NotchAdapter;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.RecordInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class VideoListFragment extends AbsFullScreenFragment {
    /**
     * Index-aligned with selectedFlags; holds only entries whose video file existed when they were
     * loaded or refreshed.
     */
    List<RecordInfo> videos = new ArrayList<>();
    private List<Boolean> selectedFlags = new ArrayList<>();
    boolean editMode;
    private boolean skipResumeRefresh;
    AlAdapter<RecordInfo> adapter;
    private GridView gridView;

    private TextView deleteButton;
    private CheckBox selectAllBox;
    /**
     * Static, so it is shared across instances; loadVideos resets it to 0.
     */
    private static int selectedCount;

    /**
     * Static thumbnail cache sized in KiB; loadVideos rebuilds it and onDestroy empties it.
     */
    static LruCache<String, Bitmap> thumbCache;
    static BitmapFactory.Options decodeOptions;
    /**
     * Number of entries from getVideos() whose file exists, as of the last countExisting call.
     */
    static int existingCount;

    private void updateDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(
                    Res.getString(Res.string("m4399_record_video_delete_count"),
                            selectedCount)
            );
            deleteButton.setBackgroundResource(Res.drawable("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(Res.string("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        // Select-all follows the count: it is checked when every item is selected, and unchecked
        // when none is, or when it is checked but not all items are.
        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 || selectedCount != videos.size() && selectAllBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    static void initThumbCache() {
        // The cache budget is a quarter of the heap limit in KiB; a 256 MiB heap gives 262144 KiB
        // and a 65536 KiB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 4;
        thumbCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size is measured in KiB, the same unit as the budget.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    private void loadVideos() {
        videos = new ArrayList<>();
        selectedFlags = new ArrayList<>();
        selectedCount = 0;
        // Entries whose video is missing are skipped, so list positions can differ from storage
        // order.
        for (RecordInfo info : getVideos()) {
            if (getRecordContainer().storage.videoExists(info)) {
                videos.add(info);
                selectedFlags.add(false);
            }
        }

        initThumbCache();

        decodeOptions = new BitmapFactory.Options();
        // An inSampleSize of 4 decodes at a quarter of the width and height, or one sixteenth of
        // the pixels.
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    private void refreshVideos() {
        // Walks both lists in step, so removing through both iterators keeps them aligned; an
        // entry whose file is missing is also deleted from storage.
        Iterator<Boolean> selectIt = selectedFlags.iterator();
        Iterator<RecordInfo> videoIt = videos.iterator();
        int index = -1;
        while (selectIt.hasNext() && videoIt.hasNext()) {
            boolean toBeSelected = selectIt.next();
            RecordInfo info = videoIt.next();
            if (!getRecordContainer().storage.videoExists(info)) {
                if (toBeSelected) {
                    selectedCount--;
                }
                selectIt.remove();
                getRecordContainer().storage.deleteVideo(info, true);
                videoIt.remove();
            } else {
                // 列表类型已变化
                if (getRecordContainer().storage.findByPath(info.getId()).getType() != getListType()) {
                    // Only the last entry whose stored type differs is recorded, and it is removed
                    // after the walk so the iterators are not disturbed.
                    index = videos.indexOf(info);
                }
            }
        }

        if (index != -1) {
            // remove(int) returns the removed flag, so the count drops only if that entry was
            // selected.
            if (selectedFlags.remove(index)) {
                selectedCount--;
            }
            videos.remove(index);
        }

        if (videos.size() == 0) {
            setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }

        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"), videos.size() == 0);

        updateButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));

        countExisting();

        adapter.notifyDataSetChanged();
    }

    private void updateGridMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                Res.dip2px(editMode ? 48 : 0));
        gridView.setLayoutParams(layoutParams);
    }

    @Override
    protected void initViews() {
        // The list forces portrait; MyVideoFragment restores the configured orientation on back.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
        // 适配刘海屏
        NotchAdapter.applyActivity(getActivity());

        // The lists are loaded right here, so the first onResume after creation skips its delayed
        // refresh.
        skipResumeRefresh = true;

        loadVideos();

        gridView = (GridView) findView(Res.id("m4399_record_video_grid_videos"));
        adapter = new AlAdapter<RecordInfo>(gridView, videos, getHolderClass(), getItemLayout()) {
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                View itemView = super.getView(position, view, parent);

                final CheckBox selectBox = itemView.findViewById(
                        Res.id("m4399_record_video_indicator"));
                selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // 防止触发旧有的 CheckedChange 事件，而导致缓存数据紊乱
                selectBox.setOnCheckedChangeListener(null);

                // A row one past the flags list gets a new unselected flag, keeping both lists
                // the same length.
                if (position == selectedFlags.size()) {
                    selectedFlags.add(false);
                }

                // The saved flag is applied before the listener is attached, so a recycled view
                // gets its checkbox state back without being counted again.
                selectBox.setChecked(selectedFlags.get(position));
                selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind, so a toggle updates the flag of the row
                        // this view was bound to.
                        selectedFlags.set(position, isChecked);
                        if (isChecked) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateDeleteButton();
                    }
                });

                return itemView;
            }
        };

        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    CheckBox selectBox = view.findViewById(
                            Res.id("m4399_record_video_indicator"));
                    selectBox.setChecked(!selectBox.isChecked());
                } else {
                    if (!AlChecker.isActivityValid(getActivity())) {
                        return;
                    }
                    long currentTime = SystemClock.elapsedRealtime();
                    // Taps within 1000 ms of the previous tap are ignored, and every tap restarts
                    // that window; taps at 0, 800 and 1600 ms open the editor only at 0.
                    if (currentTime - lastClickTime > 1000) {
                        VideoEditLauncher.launchVideoEdit(
                                getActivity(), videos.get(position).getId(),
                                getRecordContainer().storage.newVideoPath());
                    }
                    lastClickTime = currentTime;
                }
            }
        });

        deleteButton = (TextView) findView(Res.id("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });
        selectAllBox = (CheckBox) findView(Res.id("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            boolean checked;
            CheckBox box;

            @Override
            public void onClick(View v) {
                checked = selectAllBox.isChecked();

                // Only rows currently laid out are toggled here; their listeners adjust
                // selectedCount, which is overwritten below. The loop that follows sets the flags
                // of rows that are off screen.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    box = gridView.getChildAt(i).findViewById(
                            Res.id("m4399_record_video_indicator"));
                    box.setChecked(checked);
                }
                if (checked) {
                    selectedCount = selectedFlags.size();
                } else {
                    selectedCount = 0;
                }

                updateDeleteButton();

                for (int i = 0; i < selectedFlags.size(); i++) {
                    selectedFlags.set(i, checked);
                }
            }
        });

        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"), videos.size() == 0);
    }


    public abstract Class<? extends AlViewHolder<RecordInfo>> getHolderClass();

    public abstract RecordInfo[] getVideos();

    public abstract int getListType();

    public abstract int getItemLayout();

    void countExisting() {

        // Counts from a fresh getVideos() call, not from the loaded list.
        existingCount = 0;
        for (RecordInfo info : getVideos()) {
            if (getRecordContainer().storage.videoExists(info)) {
                existingCount++;
            }
        }
        // When more entries exist on disk than are listed, the first stored entry is inserted at
        // the head with an unselected flag, keeping both lists aligned.
        if (existingCount > videos.size()) {
            videos.add(0, getVideos()[0]);
            selectedFlags.add(0, false);
        }

    }

    @Override
    public void onDestroy() {
        if (null != thumbCache) {
            thumbCache.evictAll();
            thumbCache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after this check, so only the first resume after initViews is
        // skipped.
        if (!skipResumeRefresh) {
            getRecordContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideos();
                }
            }, 800);
        }
        skipResumeRefresh = false;
    }

    RecordContainer getRecordContainer() {
        return RecordContainer.getInstance();
    }

    void updateButton(int size, int id) {
        // A size of 0 greys out the button and makes it unclickable; the edit button reads Cancel
        // only while in edit mode with items.
        boolean disable = size == 0;
        TextView button = (TextView) findView(id);
        button.setClickable(!disable);
        button.setTextColor(Res.getColor(
                Res.color(disable ? "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333")));
        button.setBackground(disable ? null :
                Res.getDrawable(Res.drawable("m4399_ope_support_ripple_border_radius_grey"))
        );

        if (id == Res.id("m4399_record_id_nav_tv_edit")) {
            button.setText(Res.getString(
                    Res.string(disable || !editMode ? "m4399_record_video_edit" : "m4399_action_cancel")));
        }
    }

    void setEditMode(boolean enter) {
        if (videos.size() <= 0 && enter) {
            return;
        }

        // editMode becomes true only when the first indicator found in the grid is currently
        // hidden, or false if there is none, so each call flips the mode shown on screen. enter
        // only blocks entering with an empty list and decides whether the boxes are cleared.
        editMode = gridView.findViewById(
                Res.id("m4399_record_video_indicator")) != null && gridView.findViewById(
                Res.id("m4399_record_video_indicator")).getVisibility() == View.GONE;

        setText3(Res.id("m4399_record_id_nav_tv_edit"),
                Res.getString(Res.string(editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));

        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox box = gridView.getChildAt(i).findViewById(
                    Res.id("m4399_record_video_indicator"));
            box.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && enter) {
                box.setChecked(false);
            }
        }
        setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), editMode);

        // An empty list always hides the edit bar, even in edit mode.
        if (videos.size() == 0) {
            setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), false);
        }

        // In edit mode the grid gets a 48 dp bottom margin to clear the edit bar.
        updateGridMargin();
        updateDeleteButton();
    }

    private void confirmDelete(final AlAdapter<RecordInfo> target) {
        ConfirmDialog deleteDlg = new ConfirmDialog(getActivity(),
                new AbsDialog.Builder()
                        .title(Res.string("m4399_record_video_is_delete_title"))
                        .negativeButton(Res.string("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(Res.string("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Selected entries are removed in step from both lists and
                                        // deleted from storage.
                                        Iterator<Boolean> selectIt = selectedFlags.iterator();
                                        Iterator<RecordInfo> videoIt = videos.iterator();
                                        while (selectIt.hasNext() && videoIt.hasNext()) {
                                            boolean toBeDeleted = selectIt.next();
                                            RecordInfo info = videoIt.next();
                                            if (toBeDeleted) {
                                                selectIt.remove();
                                                getRecordContainer().storage.deleteVideo(info, true);
                                                videoIt.remove();
                                            }
                                        }
                                        // The count resets because every selected entry was
                                        // removed; setEditMode then flips the mode from the
                                        // checkboxes' current visibility, which leaves edit mode
                                        // when they are shown.
                                        selectedCount = 0;
                                        setEditMode(false);
                                        updateButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
                                        countExisting();
                                        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"), videos.size() == 0);
                                        target.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }
                        ),
                Res.string("m4399_record_video_is_delete_content"));
        deleteDlg.show();
    }
}
