/*
 * Lists recent call log entries page by page so the user can pick a number to add.
 * initRecyclerView creates the repository and adapter and starts the first RecordQueryTask. Each
 * task calls loadNextPage, which asks for the page at pageIndex times pageSize, and then
 * stopLoadMore, which refreshes the list and advances pageIndex. Loading more starts the same task
 * with loadMore set, so the layout is not replaced again.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.content.Context;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;

import com.priravo.preventfraud.callIntercept.RecordQueryTask;
import com.priravo.preventfraud.callIntercept.RecordRepository;
import com.priravo.preventfraud.callIntercept.adapter.SysRecordAdapter;
import com.priravo.preventfraud.callIntercept.model.CallRecord;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CallRecordActivity extends SysRecordActivity<CallRecord>
{
    @Override
    protected void initRecyclerView(RecyclerView recyclerView)
    {
        // The repository must exist before the task starts, because loadNextPage uses it.
        recordManager = new RecordRepository();
        adapter = new CallRecordAdapter(new ArrayList<CallRecord>(), this);
        recyclerView.setAdapter(adapter);
        new RecordQueryTask<CallRecordActivity>(this, false).execute();
    }

    @Override
    public boolean loadNextPage()
    {
        // If pageSize were 20, a pageIndex of 2 would read call log rows 40 to 59.
        ArrayList<CallRecord> moreRecords = recordManager.getCallRecords(pageIndex * pageSize, pageSize);
        // An empty page defers to the base class's result.
        if (moreRecords.size() != 0)
        {
            adapter.addItems(moreRecords);
            return true;
        }
        else return super.loadNextPage();
    }

    @Override
    public void stopLoadMore()
    {
        super.stopLoadMore();
        dismissLoadingDialog();
        // Refreshes the list after the background load has added items.
        adapter.notifyDataSetChanged();
        // pageIndex advances after every load, even one that found nothing, so the next request
        // starts after the last offset asked for.
        pageIndex++;
    }

    @Override
    protected void loadMore()
    {
        new RecordQueryTask<CallRecordActivity>(this, true).execute();
    }

    @Override
    protected String getTitleText()
    {
        return "从通话记录添加";
    }

    @Override
    protected String getEmptyText()
    {
        return "未找到通话记录";
    }

    @Override
    protected boolean isLoadMoreEnabled()
    {
        return true;
    }

    private class CallRecordAdapter extends SysRecordAdapter
    {
        /**
         * Both objects are created once per adapter, use the China locale, and are reused for
         * every row.
         */
        private Calendar calendar = Calendar.getInstance(Locale.CHINA);
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

        public CallRecordAdapter(List<CallRecord> dataList, Context context)
        {
            super(dataList, context);
        }

        @Override
        protected String getPrimaryText(Object o)
        {
            return getNumberLabel((CallRecord) o);
        }

        @Override
        protected String getSecondaryText(Object o)
        {
            return getSubtitle((CallRecord) o);
        }

        @Override
        protected ContactInfo toContactInfo(Object o)
        {
            return toContactInfo((CallRecord) o);
        }

        protected String getNumberLabel(CallRecord info)
        {
            // This shows the phone number followed by the contact name in brackets.
            return info.getNumber() + "(" + info.getName() + ")";
        }

        protected String getSubtitle(CallRecord info)
        {
            calendar.setTimeInMillis(info.getTimestamp());
            String dateString = dateFormat.format(calendar.getTime());
            String typeLabel = formatCallType(info.getType());
            // The subtitle joins the bracketed date, the call type label and the formatted
            // duration.
            return "[" + dateString + "]  " + typeLabel + "   通话时长:" + formatDuration(info.getDuration());
        }

        protected ContactInfo toContactInfo(CallRecord info)
        {
            ContactInfo contact = new ContactInfo();
            contact.setNumber(info.getNumber());
            contact.setName(info.getName());
            return contact;
        }

        /**
         * Splits seconds into minutes and seconds: 125 gives 2分5秒, 120 gives 2分钟, 45 gives 45秒,
         * and 0 gives 0秒.
         */
        private String formatDuration(int secondCount)
        {
            int minuteCount = secondCount / 60;
            int remainSeconds = secondCount % 60;
            if (minuteCount > 0)
            {
                if (remainSeconds > 0) return minuteCount + "分" + remainSeconds + "秒";
                else return minuteCount + "分钟";
            }
            else return remainSeconds + "秒";
        }

        /**
         * Maps the call log type to a label. Any type other than incoming, outgoing or missed,
         * such as rejected or voicemail, shows as other.
         */
        private String formatCallType(int type)
        {
            switch (type)
            {
                case CallLog.Calls.INCOMING_TYPE:
                    return "呼入";
                case CallLog.Calls.OUTGOING_TYPE:
                    return "呼出";
                case CallLog.Calls.MISSED_TYPE:
                    return "未接";
                default:
                    return "其他";
            }
        }
    }
}
