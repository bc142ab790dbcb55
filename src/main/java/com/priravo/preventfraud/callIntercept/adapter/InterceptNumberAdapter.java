/*
 * Lists phone number strings, each row with a menu icon. Taps on the icon go to an optional
 * NumberActionListener along with the icon view and the row index. inflateItem and bindNumber back
 * the RecyclerView callbacks. The list is held by reference, and a null list shows no rows.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravo.preventfraud.R;

import java.util.List;

/**
 * 说明：参阅标记管理适配器
 */

public class InterceptNumberAdapter extends RecyclerView.Adapter<InterceptNumberAdapter.NumberHolder>{

    private List<String> numbers;
    private LayoutInflater inflater;
    private NumberActionListener listener;

    public InterceptNumberAdapter(List<String> numbers, Context context) {
        this.numbers = numbers;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public NumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NumberHolder holder, int position) {
        bindNumber(holder, position);
    }

    public NumberHolder inflateItem(ViewGroup parent, int viewType) {
        return new NumberHolder(inflater.inflate(R.layout.item_label_number, parent, false));
    }

    /**
     * The listener gets the position captured at bind time. If rows are inserted or removed
     * without rebinding, the reported index can differ from the row's current place in the list.
     */
    public void bindNumber(NumberHolder holder, final int position) {
        holder.numberView.setText(numbers.get(position));
        //事件
        if (listener != null) {
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuClick(v, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return numbers == null ? 0 : numbers.size();
    }

    class NumberHolder extends RecyclerView.ViewHolder {

        TextView numberView;
        ImageView menuView;

        public NumberHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView
                    .findViewById(R.id.item_labelNumber_number);
            menuView = (ImageView) itemView.findViewById(R.id.item_labelNumber_menu);
        }
    }

    public interface NumberActionListener {

        void onMenuClick(View anchorView, int position);
    }

    /**
     * Takes effect only for rows bound after it is set.
     */
    public void setActionListener(NumberActionListener listener) {
        this.listener = listener;
    }
}
