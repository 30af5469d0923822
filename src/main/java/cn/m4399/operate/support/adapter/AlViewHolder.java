/*
 * Base for row holders: inflate builds the row, lets initView cache its child views and tags the
 * row with the holder; bind fills it for each item.
 */
package cn.m4399.operate.support.adapter;

import android.view.View;

import cn.m4399.operate.support.AlContext;

public abstract class AlViewHolder<M> {

    protected abstract void bind(int position, M model);

    public View inflate(int layoutRes) {
        View contentView = AlContext.inflate(layoutRes);
        initView(contentView);
        contentView.setTag(this);
        return contentView;
    }

    protected abstract void initView(View contentView);

}
