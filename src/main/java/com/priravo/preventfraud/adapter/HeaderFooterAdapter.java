/*
 * Base adapter that places an optional header view before a list of items and an optional footer
 * view after it, so subclasses supply only the content rows. Adapter positions map to view types 0
 * for header, 1 for content and 2 for footer. Content positions are offset by headerCount, so
 * subclasses must subtract getHeaderCount() before indexing items. Binding attaches a click
 * handler to each content row, and ListenerHolder forwards clicks and header or footer events to
 * whichever listeners are set.
 */
package com.priravo.preventfraud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T extends Object> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> items;
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * Either 0 or 1; setHeaderView sets it to 1.
     */
    private int headerCount = 0;
    private int footerCount = 0;
    private View headerView = null;
    private View footerView = null;
    private ListenerHolder listeners = new ListenerHolder();

    public HeaderFooterAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public int getContentCount(){
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemCount() {
        return headerCount + footerCount + items.size();
    }

    public boolean isHeaderPosition(int position) {
        return headerCount != 0 && position < headerCount;
    }

    public boolean isFooterPosition(int position) {
        // Example: one header, five items and a footer give position 0 as header, 1 to 5 as
        // content, and 6 as footer, since 6 >= 1 + 5.
        return footerCount != 0 && position >= headerCount + getContentCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return 0;
        else if (isFooterPosition(position))
            return 2;
        return 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Header and footer holders wrap the single stored view each time one is created; any view
        // type other than 0, 1 or 2 yields null.
        if (viewType == 0)
            return new HeaderViewHolder(headerView);
        else if(viewType == 2)
            return new FooterViewHolder(footerView);
        else if(viewType == 1)
            return onCreateContentViewHolder(viewGroup);
        return null;
    }

    public void setHeaderView(View view) {
        // A null view is ignored and leaves any earlier header in place; only one header is
        // supported, since the count is set to 1 rather than incremented.
        if (view == null) return;
        headerCount = 1;
        headerView = view;
    }

    protected int getHeaderCount() {
        return headerCount;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderFooterAdapter.ContentViewHolder) {
            // The listener is replaced on every bind, and the item is looked up at click time from
            // the layout position. For example, layout position 3 with one header reads
            // items.get(2).
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listeners.dispatchItemClick(v, items.get(holder.getLayoutPosition() - headerCount));
                }
            });
            onBindContentViewHolder((ContentViewHolder) holder, position);
        } else if (holder instanceof HeaderFooterAdapter.HeaderViewHolder) {
            listeners.dispatchHeaderBound(holder.itemView);
        } else if (holder instanceof HeaderFooterAdapter.FooterViewHolder) {
            listeners.dispatchFooterBound(holder.itemView);
        }
    }

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup viewGroup);

    /**
     * position is the adapter position with the header included, not an index into items, so
     * implementations do their own offset.
     */
    public abstract void onBindContentViewHolder(ContentViewHolder holder, int position);

    public class ContentViewHolder extends RecyclerView.ViewHolder {

        public ContentViewHolder(View view) {
            super(view);
        }

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
            // Fires the header listener's onRecycled callback when the holder is created, not when
            // it is recycled.
            listeners.dispatchHeaderRecycled(view);
        }

    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
            listeners.dispatchFooterRecycled(view);
        }

    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        listeners.itemClickListener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item);
    }

    public interface HeaderListener {

        void onBound(View header);

        void onRecycled(View header);
    }

    public interface FooterListener {
        /**
         * 当绑定数据时调用
         */
        void onBound(View footer);

        /**
         * 当创建footer的ViewHolder时调用
         */
        void onRecycled(View footer);
    }

    /**
     * Holds the optional callbacks; each dispatch method does nothing while its listener is null,
     * so events raised before a listener is set are dropped.
     */
    class ListenerHolder {
        OnItemClickListener<T> itemClickListener;
        HeaderListener headerListener;
        FooterListener footerListener;

        void dispatchItemClick(View v, T item) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, item);
            }
        }

        void dispatchHeaderBound(View header) {
            if (headerListener != null) {
                headerListener.onBound(header);
            }
        }

        void dispatchHeaderRecycled(View header) {
            if (headerListener != null) {
                headerListener.onRecycled(header);
            }
        }

        void dispatchFooterBound(View footer) {
            if (footerListener != null) {
                footerListener.onBound(footer);
            }
        }

        void dispatchFooterRecycled(View footer) {
            if (footerListener != null) {
                footerListener.onRecycled(footer);
            }
        }
    }
}
