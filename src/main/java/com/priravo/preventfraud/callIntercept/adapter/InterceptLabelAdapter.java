/*
 * Shows each Label name in a row with a tappable name area and a menu icon, and forwards both taps
 * to an optional LabelActionListener. inflateItem and bindLabel back the RecyclerView callbacks.
 * The list is held by reference, and a null list shows no rows. Click handlers read the holder's
 * layout position at the moment of the tap rather than the position it had when bound.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.model.Label;

import java.util.List;

/**
 * 说明：标记管理适配器
 */

public class InterceptLabelAdapter extends RecyclerView.Adapter<InterceptLabelAdapter.LabelHolder> {

    private List<Label> labels;
    private LayoutInflater inflater;
    private LabelActionListener listener;

    public InterceptLabelAdapter(List<Label> labels, Context context) {
        this.labels = labels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        bindLabel(holder, position);
    }

    public LabelHolder inflateItem(ViewGroup parent, int viewType) {
        return new LabelHolder(inflater.inflate(R.layout.item_label_manage, parent, false));
    }

    /**
     * If the listener is null, no handlers are attached, but a recycled holder keeps whatever
     * handlers an earlier bind gave it.
     */
    public void bindLabel(final LabelHolder holder, int position) {
        Label label = labels.get(position);
        holder.nameView.setText(label.getName());
        // 事件
        if (listener != null) {
            holder.nameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so the index follows moves made since binding; while the
                    // row is being removed it can be RecyclerView.NO_POSITION (-1).
                    listener.onLabelClick(holder.getLayoutPosition());
                }
            });
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped icon view as the anchor, along with the live position.
                    listener.onMenuClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return labels == null ? 0 : labels.size();
    }

    class LabelHolder extends RecyclerView.ViewHolder {

        LinearLayout nameLayout;
        TextView nameView;
        ImageView menuView;

        public LabelHolder(View convertView) {
            super(convertView);
            nameView = (TextView) convertView
                    .findViewById(R.id.item_labelManage_name);
            nameLayout = (LinearLayout) convertView
                    .findViewById(R.id.item_labelManage_nameLayout);
            menuView = (ImageView) convertView
                    .findViewById(R.id.item_labelManage_menu);
        }
    }

    public interface LabelActionListener {
        void onLabelClick(int position);

        void onMenuClick(View anchorView, int position);
    }

    /**
     * Only rows bound after this call get handlers that use the new listener.
     */
    public void setActionListener(LabelActionListener listener) {
        this.listener = listener;
    }
}
