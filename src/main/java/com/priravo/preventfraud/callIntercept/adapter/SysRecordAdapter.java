/*
 * Turns a list of any item type T into a checklist. Each item is wrapped in a SelectableItem with
 * a selected flag, and each row shows two lines of text plus a checkbox that updates that flag.
 * Subclasses supply the two texts and the conversion to ContactInfo. getSelectedContacts walks the
 * wrappers in adapter order and converts every selected item. The constructor copies the caller's
 * list into its own list, so later changes to the caller's list are not seen; addItems appends
 * more unselected items.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class SysRecordAdapter<T> extends RecyclerView.Adapter<SysRecordAdapter<T>.SysRecordHolder>{

    private List<SelectableItem> items;
    private LayoutInflater inflater;

    public SysRecordAdapter(List<T> list, Context context){
        super();
        // 初始化list
        items = new ArrayList<>();
        // A null list gives an empty adapter instead of failing.
        if (list != null){
            for (int i = 0; i < list.size(); i++) {
                items.add(new SelectableItem(list.get(i), false));
            }
        }
        inflater = LayoutInflater.from(context);
    }

    private void addItem(T info){
        items.add(new SelectableItem(info, false));
    }

    /**
     * Unlike the constructor, this needs a non-null list. It does not notify the RecyclerView, so
     * new rows appear only after the caller does.
     */
    public void addItems(List<T> list){
        for (int i = 0; i < list.size(); i++) {
            addItem(list.get(i));
        }
    }

    @Override
    public SysRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SysRecordHolder holder, final int position) {
        bindItem(holder, position);
    }

    public SysRecordHolder inflateItem(ViewGroup parent, int viewType) {
        return new SysRecordHolder(inflater.inflate(R.layout.item_record_sys, parent, false));
    }

    public void bindItem(SysRecordHolder holder, final int position) {
        SelectableItem selectableItem = items.get(position);
        holder.upTextView.setText(getPrimaryText(selectableItem.item));
        holder.downTextView.setText(getSecondaryText(selectableItem.item));
        // The tag records the position this holder now shows. The setChecked on the next line
        // still fires the listener from the previous bind, whose captured position no longer
        // matches the tag, so the change is ignored. Example: a holder bound at 3 and rebound at
        // 10 gets tag 10, and the old listener sees 3 ≠ 10 and leaves item 3's flag alone. A new
        // listener is attached right after.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(selectableItem.selected);
        holder.checkBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Object o = buttonView.getTag();
                        // Updates the flag only when the tag still names this listener's position,
                        // so only taps on the currently bound row count.
                        if (null != o && ((Integer)o).intValue() == position) {
                            items.get(position).selected = isChecked;
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0:items.size();
    }

    // 获取上/下文本内容
    protected abstract String getPrimaryText(T info);
    protected abstract String getSecondaryText(T info);
    // 将T类型转换为ContactInfo
    protected abstract ContactInfo toContactInfo(T info);

    // 获取选中项
    public ArrayList<ContactInfo> getSelectedContacts() {
        ArrayList<ContactInfo> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                SelectableItem aux = items.get(i);
                if (aux.selected) {
                    list.add(toContactInfo(aux.item));
                }
            }
        }
        return list;
    }

    class SysRecordHolder extends RecyclerView.ViewHolder {

        TextView upTextView, downTextView;
        CheckBox checkBox;

        SysRecordHolder(View convertView) {
            super(convertView);
            upTextView = (TextView) convertView
                    .findViewById(R.id.item_sysRecord_upText);
            downTextView = (TextView) convertView
                    .findViewById(R.id.item_sysRecord_downText);
            checkBox = (CheckBox) convertView.findViewById(R.id.item_sysRecord_check);
        }
    }

    /**
     * An inner, non-static class so it can use the adapter's type parameter T; every item starts
     * unselected.
     */
    private class SelectableItem {
        T item;
        boolean selected = false;

        SelectableItem(T item, boolean selected) {
            this.item = item;
            this.selected = selected;
        }
    }
}
