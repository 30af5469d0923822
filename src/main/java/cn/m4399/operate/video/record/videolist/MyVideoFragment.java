/*
 * Specializes the video list for the recorded-videos screen, with entries from
 * storage.listRecords() and list type 0. The navigation bar has an edit toggle, a drafts button
 * that replaces this fragment with DraftsFragment, and a back action that restores the configured
 * orientation and finishes the activity. refreshList keeps the drafts button hidden during edit
 * mode unless the list is empty. It enables that button only while some listPublished() entry
 * still has its video on disk. refreshList runs on every adapter change and 800 ms after each
 * resume.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.RecordInfo;

/**
 * 我的视频列表, 含草稿箱
 */
public class MyVideoFragment extends VideoListFragment {

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        new Navigation(contentView).title(Res.string("m4399_record_menu_my_video"))
                .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setEditMode(true);
                                        // setEditMode has just recomputed editMode, so the drafts
                                        // button hides while editing and reappears on leaving edit
                                        // mode.
                                        setVisibleOrInvisible(
                                                Res.id("m4399_record_id_nav_tv_drafts"),
                                                !editMode
                                        );
                                    }
                                }),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_drafts"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 开启草稿箱列表
                                        replaceWith(new DraftsFragment(), true);
                                    }
                                })
                )
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        // Registered after the base setup, so deletions and refreshes that notify the adapter also
        // update the drafts button.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshList();
            }
        });
        updateButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
    }


    @Override
    public Class<? extends AlViewHolder<RecordInfo>> getHolderClass() {
        return VideoItemHolder.class;
    }

    @Override
    public boolean onBackPressed() {
        // 恢复配置的屏幕方向
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        finishActivity2();
        // Returning true reports the back press as handled.
        return true;
    }

    @Override
    public void onResume() {
        // super.onResume schedules its own delayed refreshVideos except on the first resume after
        // initViews; this refresh runs on every resume.
        super.onResume();
        // 延迟 800 毫秒刷新列表
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        }, 800);
    }

    @Override
    public int getItemLayout() {
        return Res.layout("m4399_record_list_my_video_item");
    }

    @Override
    public RecordInfo[] getVideos() {
        return RecordContainer.getInstance().storage.listRecords();
    }

    public void refreshList() {
        setVisibleOrInvisible(Res.id("m4399_record_id_nav_tv_drafts"),
                !editMode || videos.size() == 0);
        // 草稿箱中是否有可用的草稿
        boolean hasWaits = false;
        for (RecordInfo info : getRecordContainer().storage.listPublished()) {
            if (getRecordContainer().storage.videoExists(info)) {
                hasWaits = true;
                break;
            }
        }

        // A size of 1 enables the drafts button; 0 greys it out and makes it unclickable.
        updateButton(hasWaits ? 1 : 0, Res.id("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    public int getListType() {
        return 0;
    }
}
