/*
 * Specializes the video list for the drafts screen. It supplies the layout, item layout and
 * holder, lists entries from storage.listPublished(), and reports list type 1, which
 * VideoListFragment compares against each stored record's type. Its navigation bar offers an edit
 * toggle and a back action. After the base setup, it enables the edit button from the list size
 * and recounts the existing entries so each holder can tell which row is last.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.RecordInfo;

/**
 * 剪辑的草稿箱列表
 */
public class DraftsFragment extends VideoListFragment {

    @Override
    protected int getLayoutId() {
        return Res.layout("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        new Navigation(contentView).title(Res.string("m4399_record_my_video_drafts"))
                .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // setEditMode decides the new mode from the checkboxes'
                                        // current visibility, so the same tap either enters or
                                        // leaves edit mode.
                                        setEditMode(true);
                                    }
                                })
                )
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        updateButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));

        // countExisting sets the shared existingCount that DraftHolder uses to hide the last
        // divider.
        countExisting();
    }


    @Override
    public Class<? extends AlViewHolder<RecordInfo>> getHolderClass() {
        return DraftHolder.class;
    }

    @Override
    public int getItemLayout() {
        return Res.layout("m4399_record_list_drafts_item");
    }

    @Override
    public RecordInfo[] getVideos() {
        return RecordContainer.getInstance().storage.listPublished();
    }

    @Override
    public int getListType() {
        return 1;
    }

    private static class DraftHolder extends VideoItemHolder {
        TextView editTime;
        View divider;

        @Override
        protected void initView(View itemView) {
            super.initView(itemView);
            editTime = itemView.findViewById(
                    Res.id("m4399_record_drafts_item_edit_time")
            );
            divider = itemView.findViewById(Res.id("m4399_id_divider_h"));
        }

        @Override
        protected void bind(int position, RecordInfo item) {
            super.bind(position, item);

            editTime.setText(
                    AlText.toDate(item.getEditTime(), "yyyy-MM-dd HH:mm:ss")
            );

            // existingCount is a static shared by all list fragments and set by the latest
            // countExisting call. The row at existingCount - 1 hides its divider, so with 3 drafts
            // on disk, row 2 shows no divider.
            divider.setVisibility(position == existingCount - 1 ?
                    View.GONE : View.VISIBLE);
        }
    }
}
