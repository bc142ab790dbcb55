/*
 * Shows news items as content rows of HeaderFooterAdapter, each with a title, a shortened publish
 * time, a source and an optional image loaded through Universal Image Loader.
 */
package com.priravo.preventfraud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.model.NewsInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NewsAdapter extends HeaderFooterAdapter<NewsInfo> {

    public NewsAdapter(Context context, ArrayList<NewsInfo> items) {
        super(context, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup viewGroup) {
        return new NewsViewHolder(inflater.inflate(R.layout.item_news, viewGroup,false));
    }

    @Override
    public void onBindContentViewHolder(ContentViewHolder holder, int position) {
        NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
        // position counts the header, so with one header, position 1 reads items.get(0).
        NewsInfo info = items.get(position - getHeaderCount());
        newsViewHolder.titleView.setText(info.getTitle());
        newsViewHolder.timeView.setText(formatTime(info.getPubTime()));
        newsViewHolder.publisherView.setText(info.getSource());
        // Both branches set visibility because a recycled row may still be hidden from an earlier
        // item that had no image.
        if(null == info.getImageUrl()) {
            newsViewHolder.imageView.setVisibility(View.GONE);
        } else {
            newsViewHolder.imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(info.getImageUrl(),newsViewHolder.imageView);
        }

    }

    private class NewsViewHolder extends ContentViewHolder {
        ImageView imageView;
        TextView titleView,publisherView, timeView;

        public NewsViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.item_news_img);
            titleView = (TextView) view.findViewById(R.id.item_news_title);
            publisherView = (TextView) view.findViewById(R.id.item_news_publisher);
            timeView = (TextView) view.findViewById(R.id.item_news_time);
        }
    }

    /**
     * Keeps the first 16 characters, so a 19-character time string loses its last 3. A null or
     * shorter string throws inside substring, and the row then shows an empty time.
     */
    private String formatTime(String time) {
        try {
            return time.substring(0,16);
        } catch (Exception e){   //当异常时打印异常信息
            e.printStackTrace();
            return "";
        }
    }
}
