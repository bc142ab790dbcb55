/*
 * Picker screen that lists SMS records, ten at a time in pages of pageSize, so the user can choose
 * senders to return as contacts. initRecyclerView installs an empty SmsAdapter and starts a
 * RecordQueryTask for the first load; loadMore starts another one with true. loadNextPage reads
 * the next page at offset pageIndex * pageSize, and stopLoadMore ends the loading state, refreshes
 * the list and advances pageIndex.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.priravo.preventfraud.callIntercept.RecordQueryTask;
import com.priravo.preventfraud.callIntercept.adapter.SysRecordAdapter;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;
import com.priravo.preventfraud.callIntercept.model.SmsRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SmsRecordActivity extends SysRecordActivity<SmsRecord> {

  @Override
  protected void initRecyclerView(RecyclerView recyclerView) {
    List<SmsRecord> list = new ArrayList<>();
    adapter = new SmsAdapter(list, this);
    recyclerView.setAdapter(adapter);
    new RecordQueryTask<SmsRecordActivity>(this, false).execute();
  }

  @Override
  protected void loadMore() {
    new RecordQueryTask<SmsRecordActivity>(this, true).execute();
  }

  @Override
  public boolean loadNextPage() {
    // With pageIndex 2 and pageSize 20 this asks for up to 20 records starting at offset 40.
    ArrayList<SmsRecord> list =
        recordManager.getSmsRecords(pageIndex * pageSize, pageSize);
    if (list.size() != 0) {
      adapter.addItems(list);
      return true;
    } else {
      // An empty page falls through to the base method, which reports false.
      return super.loadNextPage();
    }
  }

  @Override
  public void stopLoadMore() {
    super.stopLoadMore();
    dismissLoadingDialog();
    adapter.notifyDataSetChanged();
    // The page counter advances only here, so the next loadNextPage offset moves forward one page
    // only after a load has been stopped.
    pageIndex++;
  }

  @Override
  protected String getTitleText() {
    return "从短信记录添加";
  }

  @Override
  protected String getEmptyText() {
    return "未找到短信记录";
  }

  @Override
  protected boolean isLoadMoreEnabled() {
    return true;
  }

  private class SmsAdapter extends SysRecordAdapter<SmsRecord> {

    private Calendar calendar;
    private SimpleDateFormat dateFormat;

    public SmsAdapter(List<SmsRecord> list, Context context) {
      super(list, context);
      // One Calendar and formatter per adapter are reused for every row instead of being built per
      // item.
      calendar = Calendar.getInstance(Locale.CHINA);
      dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
    }

    @Override
    protected String getPrimaryText(SmsRecord contact) {
      // Shows the number followed by the name in parentheses.
      return contact.getNumber() + "(" + contact.getName() + ")";
    }

    @Override
    protected String getSecondaryText(SmsRecord contact) {
      StringBuilder sb = new StringBuilder();
      // Produces the message time as a bracketed month-day hour:minute stamp followed by the
      // message body.
      calendar.setTimeInMillis(contact.getTimestamp());
      sb.append("[").append(dateFormat.format(calendar.getTime()))
          .append("]").append(contact.getContent());
      return sb.toString();
    }

    @Override
    protected ContactInfo toContactInfo(SmsRecord record) {
      // Only the number and the name carry over into the returned contact.
      ContactInfo info = new ContactInfo();
      info.setNumber(record.getNumber());
      info.setName(record.getName());
      return info;
    }
  }
}
