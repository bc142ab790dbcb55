/*
 * Shows a list of ScanResultInfo records as rows with name, version, label and app icon. Binding
 * fills the text views at once and colors the label by comparing it with the text given to the
 * constructor. It then starts a background task that loads the icon from the item's APK path. Each
 * icon view is tagged with that path before the task starts, and the task applies its result only
 * if the tag still matches, because RecyclerView may have rebound the view in the meantime.
 * insertItem and clearItems change the shared list and then notify the RecyclerView.
 */
package com.priravo.preventfraud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.model.ScanResultInfo;
import com.priravo.preventfraud.util.ApkIconLoader;

import java.util.List;

public class CheckDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ScanResultInfo> items;
    private LayoutInflater inflater;
    /**
     * Each row's label is compared with this text; it is the receiver of equals, so it must not be
     * null or binding throws.
     */
    private String highlightText;
    private int highlightColor, normalColor;
    /**
     * Loads icons on each ImageLoadTask's background thread; this single instance serves every row
     * of the adapter.
     */
    private ApkIconLoader imageCache;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDetailViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDetailViewHolder((DetailViewHolder) holder,position);
    }

    public CheckDetailAdapter(List<ScanResultInfo> items, Context context, String text) {
        this.items = items;
        this.highlightText = text;
        inflater = LayoutInflater.from(context);
        // A label equal to highlightText is drawn in this light grey, and every other label is
        // drawn in red.
        highlightColor = Color.parseColor("#DFDEE2");
        normalColor = Color.RED;
        imageCache = new ApkIconLoader();
    }

    public DetailViewHolder createDetailViewHolder(ViewGroup parent, int viewType) {
        return new DetailViewHolder(inflater.inflate(R.layout.item_scandetail, parent,false));
    }

    public void bindDetailViewHolder(DetailViewHolder detailViewHolder, int position) {
        ScanResultInfo info = items.get(position);
        detailViewHolder.nameView.setText(info.getName());
        detailViewHolder.versionView.setText(info.getVersion());
        String description = info.getLabel();
        detailViewHolder.descriptionView.setText(description);
        detailViewHolder.descriptionView.setTextColor(getHighlightColor(description));
        // The tag must be set before the task starts, because applyIcon later compares it with the
        // request's path to tell whether the holder was rebound to another item.
        detailViewHolder.iconView.setTag(info.getApkPath());
        // Each bind starts its own task, so a row scrolled quickly may have several loads in
        // flight; only those whose path still matches the current tag set the icon.
        new ImageLoadTask().execute(new ImageRequest(info.getApkPath(), detailViewHolder.iconView));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView,versionView, descriptionView;

        DetailViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.item_detail_icon);
            nameView = (TextView) view.findViewById(R.id.item_detail_name);
            versionView = (TextView) view.findViewById(R.id.item_detail_version);
            descriptionView = (TextView) view.findViewById(R.id.item_detail_description);
        }

    }

    private int getHighlightColor(String text) {
        if (highlightText.equals(text))
            return highlightColor;
        return normalColor;
    }

    /**
     * pos must lie between 0 and the list size inclusive, and the list must accept additions;
     * notifyItemInserted lets RecyclerView animate only the new row.
     */
    public void insertItem(ScanResultInfo info, int pos) {
        items.add(pos, info);
        notifyItemInserted(pos);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    private class ImageRequest {
        String apkPath;
        ImageView target;
        /**
         * Filled on the background thread and read in onPostExecute on the main thread; it stays
         * null when the loader returns null, and then no icon is set.
         */
        Drawable icon;

        public ImageRequest(String apkPath, ImageView target) {
            this.apkPath = apkPath;
            this.target = target;
        }
    }

    private class ImageLoadTask extends AsyncTask<ImageRequest, Void, ImageRequest> {

        @Override
        protected ImageRequest doInBackground(ImageRequest... params) {
            return loadIcon(params);
        }

        @Override
        protected void onPostExecute(ImageRequest imageRequest) {
            applyIcon(imageRequest);
        }

        protected ImageRequest loadIcon(ImageRequest... imageRequests){
            ImageRequest imageRequest = imageRequests[0];
            imageRequest.icon = imageCache.loadIcon(imageRequest.apkPath);
            return imageRequest;
        }

        // 只在视图仍对应同一项时设置图标，防止复用导致错位
        protected void applyIcon(ImageRequest imageRequest) {
            if (imageRequest != null && imageRequest.icon != null) {
                if (imageRequest.apkPath.equalsIgnoreCase((String) imageRequest.target.getTag()))
                    imageRequest.target.setImageDrawable(imageRequest.icon);
            }
        }

    }
}
