/*
 * Renders records in rows that show a time, the cause, the name, a colored tag summing up the
 * record's labels, and an action text whose wording and icon depend on actionType. The label,
 * contact and delete views forward the bound position to an optional RecordActionListener. Time
 * formatting shares one Calendar and two SimpleDateFormat instances made in the constructor,
 * together with the current year read there. RecordInfo carries the per-record data and is
 * Parcelable: it writes its BaseRecord fields first and then its own.
 */
package com.priravo.preventfraud.callIntercept.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.callIntercept.LabelStore;
import com.priravo.preventfraud.callIntercept.model.BaseRecord;
import com.priravo.preventfraud.callIntercept.model.Label;
import com.priravo.preventfraud.view.RoundColorTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 说明：拦截记录适配器
 */

public class InterceptRecordAdapter extends RecyclerView.Adapter<InterceptRecordAdapter.RecordHolder> {

    private List<RecordInfo> records;
    private LayoutInflater inflater;
    private RecordActionListener listener;

    /**
     * This one Calendar is reused by every formatTime call, which overwrites its time each time.
     */
    private Calendar calendar;
    /**
     * Both formats are built without a Locale, so they use the device default locale, while the
     * Calendar is created with Locale.CHINA.
     */
    private SimpleDateFormat shortDateFormat;
    private SimpleDateFormat longDateFormat;
    /**
     * Read once at construction and not refreshed, so the same-year test compares against the year
     * the adapter was created in.
     */
    private int currentYear;

    /**
     * Loaded once and shared as the same Drawable instances by every row.
     */
    private Drawable removeIcon, addIcon;

    public InterceptRecordAdapter(List<RecordInfo> records, Context context) {
        this.records = records;
        inflater = LayoutInflater.from(context);

        // 格式化时间
        calendar = Calendar.getInstance(Locale.CHINA);
        shortDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        currentYear = calendar.get(Calendar.YEAR);

        addIcon = ContextCompat.getDrawable(context, R.drawable.record_add);
        removeIcon = ContextCompat.getDrawable(context, R.drawable.record_remove);
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecordHolder holder, int position) {
        bindRecord(holder, position);
    }

    public RecordHolder inflateItem(ViewGroup parent, int viewType) {
        return new RecordHolder(inflater.inflate(R.layout.item_intercept_record, parent, false));
    }

    public void bindRecord(RecordHolder holder, final int position) {
        RecordInfo record = records.get(position);
        // 电话号码 + 拦截时间
        holder.timeView.setText(formatTime(record.getTimestamp()));
        holder.causeView.setText(record.getCause());
        // 加/移出？黑/白名单
        int type = record.getActionType();
        if (type == 0) {
            holder.contactView.setText("移出白名单");
            holder.contactView.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);
        } else if (type == 1) {
            holder.contactView.setText("移出黑名单");
            holder.contactView.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);
        } else {
            holder.contactView.setText("加入白名单");
            holder.contactView.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null);
        }
        // 显示原因 + 标记
        holder.nameView.setText(record.getName());

        // 单个标记显示标记本身 / 多个显示“已标记”
        ArrayList<Label> labels = record.getLabels();
        // No labels shows "未标记", one shows that label's name, and more than one shows
        // "已标记".
        String label = "未标记";
        if (labels.size() == 1) {
            label = labels.get(0).getName();
        } else if (labels.size() > 1) {
            label = "已标记";
        }
        // The tag text picks the color, so for example a record whose single label name equals
        // LabelStore.DEFAULT_LABELS[3][1] gets #78C85C. Calling invalidate redraws the view with
        // the new background.
        holder.tagView.setText(label).setBgColor(tagColor(label)).invalidate();

        // All three handlers capture the bind-time position. With no listener set, a recycled
        // holder keeps the handlers from its earlier bind.
        if (listener != null) {
            holder.labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLabelClick(position);
                }
            });
            // “加入/移出”名单
            holder.contactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactClick(position);
                }
            });
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(position);
                }
            });
        }
    }

    /**
     * Returns "刚刚" for an age of up to 60 s, which also covers future timestamps because their
     * diff is negative. Up to one hour it gives whole minutes, up to 24 hours whole hours, and
     * beyond that a date. Division truncates: an age of 150,000 ms gives 150000/60000 = 2, so
     * "2分钟前"; 3,600,001 ms falls into the hour branch and gives 1, so "1小时前". Older records use
     * "MM-dd HH:mm" when their year equals currentYear and "yyyy-MM-dd HH:mm" otherwise.
     */
    private String formatTime(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        if (diff <= 60 * 1000l)
            return "刚刚";
        else if (diff <= 60 * 60 * 1000l) {
            diff /= 60 * 1000l;
            return diff + "分钟前";
        } else if (diff <= 60 * 60 * 24 * 1000l) {
            diff /= 60 * 60 * 1000l;
            return diff + "小时前";
        } else {
            calendar.setTimeInMillis(timestamp);
            if (calendar.get(Calendar.YEAR) == currentYear) {
                return shortDateFormat.format(calendar.getTime());
            } else {
                return longDateFormat.format(calendar.getTime());
            }
        }
    }

    /**
     * Compares the shown tag text with element [i][1] of the first six LabelStore.DEFAULT_LABELS
     * rows, checking them in order. Rows 2 and 4 map to the same color.
     */
    private int tagColor(String tag) {
        if (tag.equals(LabelStore.DEFAULT_LABELS[0][1]))
            return Color.parseColor("#F0585D");
        else if (tag.equals(LabelStore.DEFAULT_LABELS[1][1]))
            return Color.parseColor("#EAC94D");
        else if (tag.equals(LabelStore.DEFAULT_LABELS[2][1]))
            return Color.parseColor("#A196E8");
        else if (tag.equals(LabelStore.DEFAULT_LABELS[3][1]))
            return Color.parseColor("#78C85C");
        else if (tag.equals(LabelStore.DEFAULT_LABELS[4][1]))
            return Color.parseColor("#A196E8");
        else if (tag.equals(LabelStore.DEFAULT_LABELS[5][1]))
            return Color.parseColor("#68A5F0");
        // Any text that matches none of the six rows gets this fallback color. That covers "未标记"
        // and "已标记" unless a default label shares that text.
        return Color.parseColor("#B7C6D9");
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    class RecordHolder extends RecyclerView.ViewHolder {

        RoundColorTextView tagView;
        TextView nameView;
        TextView causeView;
        TextView timeView;

        TextView labelView;
        TextView contactView, deleteView;

        public RecordHolder(View convertView) {
            super(convertView);
            tagView = (RoundColorTextView) convertView
                    .findViewById(R.id.item_interceptRecord_rct);
            nameView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_name);
            causeView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_cause);
            timeView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_time);

            labelView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_label);
            contactView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_contact);
            deleteView = (TextView) convertView
                    .findViewById(R.id.item_interceptRecord_delete);
        }
    }

    /**
     * 拦截电话记录对象，包含标签列表、拦截原因
     */
    public static class RecordInfo extends BaseRecord implements Parcelable {
        /**
         * Starts at -1, which bindRecord handles like any value other than 0 or 1.
         */
        private int actionType = -1;
        private String name;
        private ArrayList<Label> labels;

        public RecordInfo() {
            super();
        }

        protected RecordInfo(Parcel in) {
            // Reads must follow the exact order of writeToParcel: superclass fields, then
            // actionType, name and labels.
            super(in);
            actionType = in.readInt();
            name = in.readString();
            // createTypedArrayList returns null when writeTypedList was given null, so a null
            // labels list comes back as null.
            labels = in.createTypedArrayList(Label.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(actionType);
            dest.writeString(name);
            dest.writeTypedList(labels);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android finds this static field by name to rebuild RecordInfo objects from a Parcel.
         */
        public static final Parcelable.Creator<RecordInfo> CREATOR = new Creator<RecordInfo>() {
            @Override
            public RecordInfo createFromParcel(Parcel in) {
                return new RecordInfo(in);
            }

            @Override
            public RecordInfo[] newArray(int size) {
                return new RecordInfo[size];
            }
        };

        public int getActionType() {
            return actionType;
        }

        public void setActionType(int actionType) {
            this.actionType = actionType;
        }

        public ArrayList<Label> getLabels() {
            return labels;
        }

        public void setLabels(ArrayList<Label> labels) {
            this.labels = labels;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Copies only the BaseRecord fields. actionType, name and labels stay as they were.
         */
        public void copyFrom(BaseRecord that) {
            this.setId(that.getId());
            this.setCause(that.getCause());
            this.setNumber(that.getNumber());
            this.setTimestamp(that.getTimestamp());
        }
    }

    /**
     * Each callback receives the position the row had when it was bound.
     */
    public interface RecordActionListener {

        void onLabelClick(int position);

        void onContactClick(int position);

        void onDeleteClick(int position);
    }

    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }
}
