/*
 * Shows ReportInfo records as striped rows with app name, description, access time and app
 * version. The list passed to the constructor is used directly and is never changed here, and a
 * null list gives zero rows.
 */
package com.priravo.preventfraud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.model.ReportInfo;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ReportInfo> items;
    private LayoutInflater inflater;
    /**
     * evenColor is white with alpha 0x22, a faint tint over the row; odd rows stay transparent.
     */
    private int evenColor = 0x22FFFFFF,oddColor = Color.TRANSPARENT;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReportViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReportViewHolder((ReportViewHolder) holder,position);
    }

    public ReportAdapter(List<ReportInfo> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public ReportViewHolder createReportViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        return new ReportViewHolder(inflater.inflate(R.layout.item_report, parent,false));
    }

    public void bindReportViewHolder(ReportViewHolder reportViewHolder, int position) {
        ReportInfo info = items.get(position);
        reportViewHolder.nameView.setText(info.getApkName());
        reportViewHolder.typeView.setText(info.getDesc());
        reportViewHolder.timeView.setText(info.getAccessTime());
        reportViewHolder.versionView.setText(info.getApkVersion());
        // Positions 0, 2, 4 get evenColor and 1, 3, 5 get oddColor; both branches set a color so a
        // recycled row never keeps the stripe of the row it showed before.
        if (position % 2 == 0)
            reportViewHolder.itemView.setBackgroundColor(evenColor);
        else
            reportViewHolder.itemView.setBackgroundColor(oddColor);
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, typeView, timeView, versionView;

        ReportViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.item_report_name);
            typeView = (TextView) view.findViewById(R.id.item_report_type);
            timeView = (TextView) view.findViewById(R.id.item_report_time);
            versionView = (TextView) view.findViewById(R.id.item_report_version);
        }

    }
}
