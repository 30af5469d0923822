/*
 * Binds a list of ShareModel.ItemEntity to a grid or list view through AlAdapter, with the holder
 * class and item layout chosen by the caller.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;

import java.util.List;

class ShareGridAdapter extends AlAdapter<ShareModel.ItemEntity> {

    ShareGridAdapter(AbsListView view, List<ShareModel.ItemEntity> data,
                     Class<? extends AlViewHolder<ShareModel.ItemEntity>> cls, int itemLayoutResId) {
        super(view, data, cls, itemLayoutResId);
    }
}
