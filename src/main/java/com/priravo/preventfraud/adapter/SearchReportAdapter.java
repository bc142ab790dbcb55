/*
 * Shows fraud report search results as rows with fraud type, query code and report date, plus a
 * search button that hands the row's record to an OnReportClickListener. The listener is stored on
 * the adapter, but the button handler is attached only while binding. A listener set after rows
 * are bound therefore reaches them only when they are bound again.
 */
package com.priravo.preventfraud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.model.SearchReportInfo;
import com.priravo.preventfraud.view.GradientTextView;

import java.util.List;

public class SearchReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SearchReportInfo> items;
    private LayoutInflater inflater;
    private OnReportClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchReportViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchReportViewHolder((SearchReportViewHolder) holder,position);
    }

    public SearchReportAdapter(List<SearchReportInfo> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public SearchReportViewHolder createSearchReportViewHolder(ViewGroup parent, int viewType) {
        return new SearchReportViewHolder(inflater.inflate(R.layout.item_search_report, parent,false));
    }

    public void bindSearchReportViewHolder(SearchReportViewHolder searchReportViewHolder, int position) {
        // Declared final so the click handler keeps the record of this particular bind.
        final SearchReportInfo info = items.get(position);
        searchReportViewHolder.nameView.setText(info.getFraudType());
        searchReportViewHolder.numberView.setText(info.getQueryCode());
        searchReportViewHolder.timeView.setText(info.getReportDate());
        // With no listener, no handler is attached, and the button keeps whatever handler it had
        // from a previous bind.
        if (null != listener) {
            searchReportViewHolder.searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the adapter's listener field at click time, so swapping in another
                    // non-null listener takes effect for rows already bound.
                    listener.onReportClick(info);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setOnReportClickListener(OnReportClickListener listener) {
        this.listener = listener;
    }

    public interface OnReportClickListener {

        void onReportClick(SearchReportInfo info);
    }

    class SearchReportViewHolder extends RecyclerView.ViewHolder {
        TextView nameView,numberView, timeView;
        GradientTextView searchView;

        SearchReportViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.item_searchReport_name);
            numberView = (TextView) view.findViewById(R.id.item_searchReport_numValue);
            timeView = (TextView) view.findViewById(R.id.item_searchReport_timeValue);
            // The view with this id in the layout must be a GradientTextView, or the cast throws
            // ClassCastException.
            searchView = (GradientTextView) view.findViewById(R.id.item_searchReport_search);
        }

    }
}
