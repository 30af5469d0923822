/*
 * Adapts a list of items of type M to an AbsListView. Each row comes from a view holder made by
 * reflection from holderClass; the holder inflates the row and stores itself in the row's tag, so
 * recycled rows reuse it. An optional enable predicate decides which items are enabled, and
 * disabled rows are dimmed. The list view's single checked position marks one row's container as
 * selected. setDefaultItem and setItemChecked set that checked position through the stored list
 * view.
 */
package cn.m4399.operate.support.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.util.List;

public class AlAdapter<M> extends BaseAdapter {
    /**
     * The caller's list is stored, not copied, so append changes that same list.
     */
    private final List<M> items;
    private final int layoutRes;
    /**
     * Used to set the checked position; getView reads it back from the parent passed in.
     */
    private final AbsListView listView;

    private final Class<? extends AlViewHolder<M>> holderClass;
    /**
     * Null means every item is enabled, both in isEnabled and in setDefaultItem.
     */
    private Prediction<M> enablePrediction;

    public AlAdapter(AbsListView listView, List<M> items, Class<? extends AlViewHolder<M>> holderClass,
                     int layoutRes) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public void append(List<M> results) {
        items.addAll(results);
        // The change is reported after adding, so the list asks getCount again and rebinds the
        // visible rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a value tied to the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder<M> holder = null;
        if (convertView == null) {
            // null, create and save a new holder
            holder = Reflect.newInstance(holderClass);
            if (holder != null) {
                convertView = holder.inflate(layoutRes);
            }
        } else {
            // Reuse the holder stored in the tag.
            Object tag = convertView.getTag();
            // A recycled view whose tag is not a holder of this class is returned without being
            // rebound.
            holder = holderClass.isInstance(tag) ? holderClass.cast(tag) : null;
        }
        if (holder != null) {
            // Dim the item if it's disabled.
            convertView.setAlpha(isEnabled(position) ? 1f : 0.8f);
            // Set with the same status.
            convertView.setEnabled(isEnabled(position));

            // Compares against the single checked position; with row 3 checked, only row 3's
            // container is selected. getCheckedItemPosition gives -1 when nothing is checked, so
            // no row matches.
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;

            // Layouts without this container still bind; they just get no selected state.
            View container = convertView.findViewById(Res.id("m4399_item_view_container"));
            if (container != null) {
                container.setSelected(checked);
            }

            // Bind runs last, after the row's alpha, enabled and selected state have been set.
            holder.bind(position, getItem(position));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // AbsListView also calls this to decide whether a row can be clicked.
        return enablePrediction == null || enablePrediction.test(getItem(position));
    }

    /**
     * Scans in list order and checks the first item that is both enabled and accepted by the
     * policy. If nothing matches, nothing is checked. Unlike setItemChecked, this does not report
     * a data change.
     */
    public void setDefaultItem(Prediction<M> defaultPolicy) {
        for (int position = 0; position < items.size(); position++) {
            M item = items.get(position);

            boolean isAvailable = enablePrediction == null || enablePrediction.test(item);
            if (isAvailable && defaultPolicy.test(item)) {
                listView.setItemChecked(position, true /* checked */);
                break;
            }
        }
    }

    public void setEnablePrediction(Prediction<M> enablePrediction) {
        // No change is reported; rows pick up the new predicate when they are next bound.
        this.enablePrediction = enablePrediction;
    }

    public void setItemChecked(int position) {
        listView.setItemChecked(position, true);
        // The change is reported so getView runs again and moves the selected state to the new
        // position.
        notifyDataSetChanged();
    }
}
