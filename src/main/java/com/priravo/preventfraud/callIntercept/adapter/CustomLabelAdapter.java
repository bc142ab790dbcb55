/*
 * Shows each Label as a row with its name and a Switch set from the label's intercept state, and
 * reports switch changes to one optional LabelCheckListener. onCreateViewHolder and
 * onBindViewHolder hand off to inflateItem and bindLabel, which fill a CustomLabelHolder from the
 * list passed to the constructor. The adapter only reports changes and never writes them back into
 * the Label, so the listener has to update the model itself.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.model.Label;

import java.util.List;

public class CustomLabelAdapter extends RecyclerView.Adapter<CustomLabelAdapter.CustomLabelHolder>{

    /**
     * Held by reference and read without a null check in getItemCount, so it must not be null.
     */
    private List<Label> labels;
    private LayoutInflater inflater;
    private LabelCheckListener checkListener;

    public CustomLabelAdapter(Context context, List<Label> labels){
        this.labels = labels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CustomLabelAdapter.CustomLabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CustomLabelAdapter.CustomLabelHolder holder, final int position) {
        bindLabel(holder, position);
    }

    public CustomLabelHolder inflateItem(ViewGroup parent, int viewType) {
        return new CustomLabelHolder(inflater.inflate(R.layout.item_label_custom, parent, false));
    }

    /**
     * The position is captured as final, so the callback reports the index this row had when it
     * was bound, not where it sits at tap time.
     */
    public void bindLabel(CustomLabelHolder holder, final int position) {
        final Label label = labels.get(position);
        holder.nameView.setText(label.getName());
        // 复用的条目先去掉旧监听，避免setChecked回调到旧位置
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(label.isInterceptState());
        // 对Switch控件进行OnCheckedChangeListener设置
        if (checkListener != null)
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                    checkListener.onLabelChecked(position, isOpen);
                }
            });
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    class CustomLabelHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        Switch toggle;

        public CustomLabelHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_customLabel_name);
            toggle = (Switch) itemView.findViewById(R.id.item_customLabel_switch);
        }
    }

    public interface LabelCheckListener {
        void onLabelChecked(int position, boolean isOpen);
    }

    public void setCheckListener(LabelCheckListener listener) {
        checkListener = listener;
    }
}
