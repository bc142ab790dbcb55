/*
 * Abstract screen for choosing entries from a system record list and returning them as contacts.
 * onCreate creates the RecordRepository and reads "contactState" before building views, so
 * subclasses can use both from initRecyclerView, where they must also assign adapter. The swipe
 * layout never refreshes and loads more only if the subclass enables it. Confirm sends the
 * adapter's selected contacts back with RESULT_OK under "contacts"; back and cancel just close.
 */
package com.priravo.preventfraud.callIntercept.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.priravo.preventfraud.R;
import com.priravo.preventfraud.activity.BaseActivity;
import com.priravo.preventfraud.callIntercept.RecordRepository;
import com.priravo.preventfraud.callIntercept.adapter.SysRecordAdapter;
import com.priravo.preventfraud.callIntercept.model.ContactInfo;
import com.priravo.preventfraud.view.MyLineDivider;

import java.util.ArrayList;

public abstract class SysRecordActivity<T> extends BaseActivity implements View.OnClickListener {
  private LinearLayout dataLayout, noDataLayout, buttonLayout;
  private SwipeToLoadLayout swipeLayout;
  /**
   * Page size and a zero-based page counter shared with subclasses for offset paging.
   */
  protected final int pageSize = 20;
  protected int pageIndex = 0;//加载结束时自增

  protected SysRecordAdapter<T> adapter;//适配器
  protected RecordRepository recordManager;//记录管理器
  /**
   * 联系人状态，由启动的 Intent 传入
   */
  protected int contactState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_record_sys);
    // Must exist before initViews, because initViews ends with the subclass hook that may start
    // loading records.
    recordManager = new RecordRepository();
    contactState = getIntent().getIntExtra("contactState", 0);
    initViews();
  }

  private void initViews() {
    findViewById(R.id.backIcon).setOnClickListener(this);
    findViewById(R.id.sysRecord_cancel).setOnClickListener(this);
    findViewById(R.id.sysRecord_confirm).setOnClickListener(this);
    ((TextView) findViewById(R.id.sysRecord_title)).setText(getTitleText());
    ((TextView) findViewById(R.id.sysRecord_noDataText)).setText(getEmptyText());
    dataLayout = (LinearLayout) findViewById(R.id.sysRecord_dataLayout);
    noDataLayout = (LinearLayout) findViewById(R.id.sysRecord_noDataLayout);
    buttonLayout = (LinearLayout) findViewById(R.id.sysRecord_btnLayout);

    swipeLayout = (SwipeToLoadLayout) findViewById(R.id.sysRecord_swipeLayout);
    swipeLayout.setRefreshEnabled(false);//不能执行下拉刷新
    // Called from onCreate, so implementations cannot depend on state set later in the subclass.
    if (isLoadMoreEnabled()) {
      swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
          loadMore();
        }
      });
    } else {
      swipeLayout.setLoadMoreEnabled(false);
    }

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
    recyclerView.setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    MyLineDivider divider = new MyLineDivider(LinearLayoutManager.VERTICAL,
        ContextCompat.getColor(this, R.color.informLine));
    recyclerView.addItemDecoration(divider);
    // Runs last, after the layout manager and divider are in place; the subclass sets adapter
    // here, which the confirm button later reads.
    initRecyclerView(recyclerView);
  }

  protected abstract void initRecyclerView(RecyclerView recyclerView);

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.backIcon:
      case R.id.sysRecord_cancel:
        finish();
        break;

      case R.id.sysRecord_confirm:
        ArrayList<ContactInfo> list = adapter.getSelectedContacts();

        // With nothing selected a toast is shown and the screen stays open without setting a
        // result.
        if (list.size() == 0) {
          Toast.makeText(this, "未选中任何项", Toast.LENGTH_SHORT).show();
        } else {
          Intent data = new Intent();
          data.putParcelableArrayListExtra("contacts", list);
          setResult(RESULT_OK, data);
          finish();
        }
        break;
    }
  }

  protected abstract String getTitleText();

  protected abstract String getEmptyText();

  protected abstract void loadMore();

  /**
   * 是否开启滚动到底部自动加载
   */
  protected abstract boolean isLoadMoreEnabled();

  /**
   * Default for subclasses without paging: false means no further page was loaded.
   */
  public boolean loadNextPage() {
    return false;
  }

  /**
   * Swaps the empty-state view for the list and the cancel and confirm buttons.
   */
  public void showDataLayout() {
    noDataLayout.setVisibility(View.GONE);
    dataLayout.setVisibility(View.VISIBLE);
    buttonLayout.setVisibility(View.VISIBLE);
  }

  public void stopLoadMore() {
    //判断是否处于加载更多状态
    if (swipeLayout.isLoadingMore()) {
      swipeLayout.setLoadingMore(false);
    }
  }
}
